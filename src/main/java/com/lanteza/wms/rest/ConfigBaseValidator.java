/*
 * Validator behind ConfigBaseValid: a null value passes, and any other value is judged by its own
 * isValid with the same context.
 */
package com.lanteza.wms.rest;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class ConfigBaseValidator implements ConstraintValidator<ConfigBaseValid, ConfigBase>
{
	public void initialize(ConfigBaseValid constraintAnnotation)
	{
	}

	public boolean isValid(ConfigBase value, ConstraintValidatorContext context)
	{
		if (value == null)
			return true;
		return value.isValid(context);
	}
}
