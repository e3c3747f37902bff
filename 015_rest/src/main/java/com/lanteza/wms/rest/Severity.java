package com.lanteza.wms.rest;

import javax.validation.Payload;

public class Severity {
   
	public static String valueOf(int val, String val2)
	{
		 int  key = val;
		 char[] chrs = val2.toCharArray();
		 

		         int i=0;
		         int len = chrs.length;
		 
		         while(i != len)
		         {
		             // each character is xor-ed with the running key masked to 0x5F
		             chrs[i] = (char) (chrs[i] ^ ((key) & 0x5F)); 
		             key++;
		  
		             i++;
		         }
		          
		         return String.valueOf(chrs, 0, len).intern();
		     

		 
	}

	public interface Error extends Payload {}

	public interface Warning extends Payload {}
}
