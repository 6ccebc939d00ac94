/*
 * Holds one token of a resource expression: its text, whether it is an operator, and its priority.
 * The bracket and operator tests compare the text only, so they work even on tokens built without
 * the operator flag.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;

public class Token implements Serializable {
	private static final long	serialVersionUID	= 9175625649408222492L;
	private String						symbol;
	/**
	 * Operand tokens keep priority 0, the same value '|' gets, so check isOp before reading
	 * priority.
	 */
	private boolean						isOp							= false;
	private int								priority;

	public Token() {
	}

	public Token(String symbol) {
		this.symbol = symbol;
	}

	public Token(String symbol, boolean isOp, int priority) {
		this.symbol = symbol;
		this.isOp = isOp;
		this.priority = priority;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public boolean isOp() {
		return isOp;
	}

	public void setOp(boolean isOp) {
		this.isOp = isOp;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isBracket() {
		return isLeftBracket() || isRightBracket();
	}

	public boolean isLeftBracket() {
		return "(".equals(symbol);
	}

	public boolean isRightBracket() {
		return ")".equals(symbol);
	}

	public boolean isNotOp() {
		return "!".equals(symbol);
	}

	public boolean isOrOp() {
		return "|".equals(symbol);
	}

	public boolean isAndOp() {
		return "&".equals(symbol);
	}
}
