package com.zaldaren.util.Log;

/** One log record: the class it comes from, its level and its message. */
public class LogStruct {

	private final String text;

	public LogStruct(Class<?> source, String level, String message){
		text = level + " " + source.getName() + ": " + message;
	}

	public LogStruct(Class<?> source, String level, Throwable ex){
		this(source, level, String.valueOf(ex));
	}

	public String toString(){
		return text;
	}
}
