package com.zaldaren.util.Log;

public class LogRec {

	/** prints the record to standard error */
	public static void log(LogStruct record){
		System.err.println(record);
	}

	public static void stdout(String message){
		System.out.println(message);
	}
}
