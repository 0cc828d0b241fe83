/*
 * Wraps one suggestion word, set at construction and replaceable through its setter.
 */
package com.nortafen.extra2.model;

public class Suggestion{
	private String strSuggestionword = null;
	public Suggestion(String SuggestionWord){
		strSuggestionword = SuggestionWord;
	}
	public String getSuggestionword() {
		return strSuggestionword;
	}
	public void setSuggestionword(String value) {
		strSuggestionword = value;
	}
}
