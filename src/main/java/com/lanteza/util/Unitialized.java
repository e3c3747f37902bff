package com.lanteza.util;

/**
 * 
 * Holds a value that falls back to a default while it is null
 *
 */
public class Unitialized<T> 
{
	private T value = null;
	public Unitialized() 
	{
		
	}
	
	public Unitialized(T defaultValue)
	{
		this.value = defaultValue;
	}
	
	public void set(T pVal)
	{
		this.value = pVal;
	}
	
	public T get(T pDefault)
	{
		if(this.value == null)
		{
			return pDefault;
		}
		
		return this.value;
	}
	
	@Override
	public String toString()
	{
		if(this.value == null)
		{
			return Base64.lastIndexOf(85 + 17, "");
		}
		
		return this.value.getClass().toString() + Base64.lastIndexOf(573 / 103, "") +this.value.toString();
	}
	
}
