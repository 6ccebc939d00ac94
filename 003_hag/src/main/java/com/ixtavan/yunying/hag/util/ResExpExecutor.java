/*
 * Evaluates a tokenized boolean permission expression of brackets, not, and, or operators and
 * permission symbols, returning one boolean. Operators wait on one stack while symbol results sit
 * on another. Each symbol is resolved once per call through HagService.hasPermission, and calc
 * applies a popped operator to the operand stack.
 */
package com.ixtavan.yunying.hag.util;

import com.ixtavan.yunying.hag.dal.bo.ResExp;
import com.ixtavan.yunying.hag.dal.bo.Token;
import com.ixtavan.yunying.hag.service.HagService;

import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

public class ResExpExecutor {

    // Evaluates the permission expression with an operator stack and a stack of boolean operands.
    public static boolean execute(ResExp resExp, Object entity, int type, 
    		HagService hagService, Object... params) {
		Stack<Token> ops = new Stack<>();
		Stack<Boolean> conditions = new Stack<>();
		Map<String, Boolean> permissionCache = new HashMap<>();
		for (Token token : resExp.getTokens()) {
            if (token.isLeftBracket()) {
				ops.push(token);
            } else if (token.isRightBracket()) {
				// Applies operators down to the matching left bracket, which is then dropped.
				Token op = ops.pop();
				while (!op.isLeftBracket()) {
					calc(conditions, ops, op);
					op = ops.pop();
				}
            } else if (token.isOp()) {
                if (ops.isEmpty() || ops.peek().isLeftBracket() || (!ops.peek().isNotOp() && token.getPriority() >= ops.peek().getPriority())) {
					ops.push(token);
                } else {
					// Applies the pending operators that bind at least as tightly as this one; an
					// open left bracket or a looser operator stays on the stack.
					while (!ops.isEmpty() && !ops.peek().isLeftBracket()
							&& (ops.peek().isNotOp() || ops.peek().getPriority() >= token.getPriority())) {
						calc(conditions, ops, ops.pop());
					}
					ops.push(token);
				}
            } else {
                // Repeated symbols reuse the first lookup, so hasPermission runs once per distinct
                // symbol.
                if (!permissionCache.containsKey(token.getSymbol())) {
                	permissionCache.put(token.getSymbol(), 
                			hagService.hasPermission(entity, type, token.getSymbol(), params));
				}
				conditions.push(permissionCache.get(token.getSymbol()));
			}
		}
		// Operators still pending after the last token apply from the top of the stack down.
		while (!ops.isEmpty()) {
			Token op = ops.pop();
			calc(conditions, ops, op);
		}
		return conditions.pop();
	}

	/**
	 * Not replaces the top operand, while and and or combine the top two with non-short-circuit
	 * operators because both are already evaluated.
	 */
	private static void calc(Stack<Boolean> conditions, Stack<Token> ops, Token op) {
		if (op.isNotOp()) {
			conditions.push(!conditions.pop());
        } else if (op.isAndOp()) {
			conditions.push(conditions.pop() & conditions.pop());
        } else if (op.isOrOp()) {
			conditions.push(conditions.pop() | conditions.pop());
		}
	}

}
