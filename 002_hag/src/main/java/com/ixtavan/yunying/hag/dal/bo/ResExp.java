/*
 * Splits a resource expression such as a&!(b|c) into a flat list of tokens; nothing here evaluates
 * it. Both constructors keep the raw string and tokenize it at once. Operator characters become
 * operator tokens carrying a priority from a fixed table, and runs of other non-space characters
 * become operand tokens. Equality, hash code and string form are reflective over the fields.
 */
package com.ixtavan.yunying.hag.dal.bo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 表达式解析(BNF)：
 * note: role为顶层抽象。
 * resExp --> role | role&resExp | role|resExp
 * role --> resource | !resource | (resExp)
 * resource --> string
 */
public class ResExp implements Serializable {
	private static final long	serialVersionUID	= -8248081760755280178L;

	/**
	 * Filled in input order by buildTokens; setTokens replaces it without changing resExp, so the
	 * two can then disagree.
	 */
	private List<Token>					tokens						= new ArrayList<>();
	private String							resExp;
	/**
	 * 逻辑运算的优先级
	 */
	private final static Map<Character, Integer> priorityByOp = new HashMap<Character, Integer>() {
		private static final long	serialVersionUID	= 3537331715818214614L;
		{
			// Higher binds tighter: | (0) below & (1) below ! (2); the keys also decide which
			// characters end an operand, brackets included.
			put('|', 0);
			put('&', 1);
			put('!', 2);
			put('(', 3);
			put(')', 4);
		}
	};

	public ResExp(Role role) {
		resExp = role.getResExp().getResExpString();
		this.buildTokens(role.getResExp().getResExpString());
	}

	public ResExp(String resExp) {
		this.resExp = resExp;
		this.buildTokens(resExp);
	}

	public List<Token> getTokens() {
		return tokens;
	}

	public void setTokens(List<Token> tokens) {
		this.tokens = tokens;
	}

	public String getResExp() {
		return resExp;
	}

	public void setResExp(String resExp) {
		this.resExp = resExp;
	}

	public static Map<Character, Integer> getPrioritybyop() {
		return priorityByOp;
	}

	/**
	 * Scans once and drops spaces anywhere, so "a b" reads as one operand "ab"; each operator
	 * character first flushes the pending operand. Example: a&!(b|c) yields a, &, !, (, b, |, c,
	 * ).
	 */
	private void buildTokens(String resExp) {
		StringBuilder sb = new StringBuilder(16);
		for (int i = 0; i < resExp.length(); i++) {
			if (resExp.charAt(i) != ' ') {
				if (priorityByOp.keySet().contains(resExp.charAt(i))) {
					if (sb.length() > 0) {
						this.tokens.add(new Token(sb.toString()));
						sb.delete(0, sb.length());
					}
					this.tokens.add(new Token("" + resExp.charAt(i), true, priorityByOp.get(resExp.charAt(i))));
				} else {
					sb.append(resExp.charAt(i));
				}
			}
		}
		// Flush the last operand, since no operator follows it; an empty string yields no tokens.
		if (sb.length() > 0) {
			this.tokens.add(new Token(sb.toString()));
		}
	}

	public String getResExpString() {
		return resExp;
	}

	@Override
	public int hashCode() {
		return HashCodeBuilder.reflectionHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return EqualsBuilder.reflectionEquals(this, obj);
	}

	@Override
	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
