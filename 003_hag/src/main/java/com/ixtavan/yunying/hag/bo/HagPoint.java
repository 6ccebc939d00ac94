package com.ixtavan.yunying.hag.bo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 权限业务点: the rules that guard one point, and the raw params read for it.
 */
public class HagPoint {
	private final List<HagRule> rules = new ArrayList<HagRule>();

	private final Map<String, String> params = new HashMap<String, String>();

	public void addSentryRule(HagRule rule) {
		rules.add(rule);
	}

	public List<HagRule> getRules() {
		return rules;
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	@Override
	public String toString() {
		return "HagPoint [rules=" + rules + ", params=" + params + "]";
	}
}
