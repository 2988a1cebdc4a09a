/*
 * Declares int codes 1 and 3 through 33 under the same names and values as the first entries of
 * method_keywordLexerTokenTypes, so codes from the two tables agree.
 */
package gov.nist.sip.msgparser;

public interface parser_utilParserTokenTypes {
	int EOF = 1;
	int NULL_TREE_LOOKAHEAD = 3;
	int ALPHA = 4;
	int DIGIT = 5;
	int UNDERSCORE = 6;
	int PLUS = 7;
	int MINUS = 8;
	int QUOTE = 9;
	int EXCLAMATION = 10;
	int PERCENT = 11;
	int TILDE = 12;
	int BACK_QUOTE = 13;
	int STAR = 14;
	int DOT = 15;
	int QUESTION = 16;
	int L_CURLY = 17;
	int R_CURLY = 18;
	int COLON = 19;
	int DOUBLEQUOTE = 20;
	int L_SQUARE_BRACKET = 21;
	int R_SQUARE_BRACKET = 22;
	int L_PAREN = 23;
	int R_PAREN = 24;
	int BACK_SLASH = 25;
	int LESS_THAN = 26;
	int GREATER_THAN = 27;
	int SLASH = 28;
	int SP = 29;
	int HT = 30;
	int EQUALS = 31;
	int NUMBER = 32;
	int RETURN = 33;
}
