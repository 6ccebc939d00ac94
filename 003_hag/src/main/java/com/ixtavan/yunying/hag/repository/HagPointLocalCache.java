/*
 * Builds the authorization points that getSentryPoint hands out, from two sources: @RequiredRole
 * annotations on methods of Spring beans, scanned once at startup, and lines of
 * hag-rule.properties, parsed at startup and again when the watched file changes. Both sources
 * fill static concurrent maps keyed by point id; the configured map takes precedence and its keys
 * also serve as wildcard patterns. Each build fills a temporary map that is copied into the shared
 * map only after every line or bean has been processed, and both builders are synchronized.
 */
package com.ixtavan.yunying.hag.repository;

import com.ixtavan.commons.lang.utils.PropertiesReader;
import com.ixtavan.commons.lang.utils.file.FileChangedCallback;
import com.ixtavan.commons.lang.utils.file.FileChangedEvent;
import com.ixtavan.commons.lang.utils.file.FileChangedWatcher;
import com.ixtavan.commons.lang.utils.file.FolderChangedEvent;
import com.ixtavan.yunying.hag.annotation.RequiredRole;
import com.ixtavan.yunying.hag.bo.HagPoint;
import com.ixtavan.yunying.hag.bo.HagRule;
import com.ixtavan.yunying.hag.common.util.AopBeanUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.PatternMatchUtils;
import org.springframework.util.StringUtils;

@Service
public class HagPointLocalCache implements FileChangedCallback {

	private Logger logger = Logger.getLogger(HagPointLocalCache.class);

	/**
	 * Points parsed from the rule file; static, so all instances share them.
	 */
	private static final Map<String, HagPoint> HAG_POINT_LOCACHE_CONFCENTER = new ConcurrentHashMap<String, HagPoint>();

	private static final Map<String, HagPoint> HAG_POINT_LOCACHE_ANNOTATION = new ConcurrentHashMap<String, HagPoint>();

	@Autowired
	private ApplicationContext ctx;

	@PostConstruct
	public void init() {
		try {
			registAnnotationCache();
			// The file is watched only if the first load found non-blank rules, so a missing or
			// empty file at startup means later edits are not picked up.
			if (padding(null)) {
				FileChangedWatcher.getInstance().watchFile("hag-rule.properties", this);
			}
		} catch (Exception e) {
			logger.error("Error while regest Annotation local cache", e);
		}
	}

	private synchronized void registAnnotationCache() throws BeansException, Exception {
		String[] allBeans = ctx.getBeanDefinitionNames();
		Map<String, HagPoint> tmp = new HashMap<String, HagPoint>();
		for (String bean : allBeans) {
			Object b = null;
			try {
				// Unwraps AOP proxies so the annotated methods declared on the target class are
				// visible; beans that cannot be created or unwrapped stay null and are skipped.
				b = AopBeanUtils.getTarget(ctx.getBean(bean));
			} catch (Exception e) {
				logger.info(bean + " is abstract or can't be reached, ignore.");
			}
			if (b != null) {
				Method[] methods = b.getClass().getDeclaredMethods();
				for (Method method : methods) {
					if (method.isAnnotationPresent(RequiredRole.class)) {
						// The id is the target class name plus the method name, e.g.
						// com.x.FooService.save, so overloads share one point and each adds its
						// own rule.
						String pointId = b.getClass().getName() + "." + method.getName();
						if (!tmp.containsKey(pointId)) {
							tmp.put(pointId, new HagPoint());
						}
						HagPoint hagPoint = tmp.get(pointId);
						HagRule.HagRuleBuilder ruleBuilder = new HagRule.HagRuleBuilder(ctx, pointId);
						RequiredRole requiredRole = method.getAnnotation(RequiredRole.class);
						ruleBuilder.entity(requiredRole.entityS());
						ruleBuilder.policy(requiredRole.policyS());
						ruleBuilder.entityType(requiredRole.entityType());
						ruleBuilder.role(requiredRole.name());
						HagRule hagRule = ruleBuilder.build();
						// With blank string forms, the entity and policy come from the
						// annotation's class attributes through no-arg constructors, and
						// entityType must then parse as an integer.
						if (!StringUtils.hasText(requiredRole.entityS())) {
							hagRule.setEntity(requiredRole.entity().newInstance());
							hagRule.getEntity().setType(Integer.parseInt(requiredRole.entityType()));
						}
						if (!StringUtils.hasText(requiredRole.policyS())) {
							hagRule.setPolicy(requiredRole.policy().newInstance());
						}
						hagPoint.addSentryRule(hagRule);
					}
				}
			}

		}
		// Annotated points are only added or overwritten, never removed.
		HAG_POINT_LOCACHE_ANNOTATION.putAll(tmp);
	}

	public void fileChanged(FileChangedEvent event) {
		try {
			// Blank file text makes padding fall back to reading hag-rule.properties through
			// PropertiesReader.
			padding(FileUtils.readFileToString(event.getTarget()));
		} catch (Exception e) {
			logger.error("Error while process file change", e);
		}
	}

	public void folderChanged(FolderChangedEvent event) {
		logger.warn("No support yet");
	}

	/**
	 * Parses lines of the form pointId=-Xname:value-Xname:value, where only the text between the
	 * first and second '=' counts; null or blank input is rebuilt from the properties file as
	 * key=value lines. Returns false when there are no rules and true after the swap.
	 */
	protected synchronized boolean padding(String val) {
		String rawRules = null;
		if (StringUtils.hasText(val)) {
			rawRules = val;
		} else {
			try {
				Properties properties = PropertiesReader.getProperties("hag-rule.properties");
				rawRules = properties.stringPropertyNames().stream()
						.map(name -> name + "=" + properties.getProperty(name)).collect(Collectors.joining("\n"));
			} catch (Exception e) {
				logger.warn("Hag rule file not found, will ignore");
				return false;
			}
		}
		if (org.apache.commons.lang3.StringUtils.isBlank(rawRules)) {
			return false;
		}
		Map<String, HagPoint> tmp = new HashMap<String, HagPoint>();
		String[] rules = rawRules.split("\n");
		for (String rule : rules) {
			logger.info(rule + " is under padding now");
			if (rule.startsWith("//") || !StringUtils.hasText(rule)) {
				continue;
			}
			Assert.isTrue(rule.contains("="), "No '=' in rule line " + rule);
			// A line without "=" fails the check above and ends the reload before the swap, so the
			// previous rules stay.
			String pointId = rule.split("=")[0];
			String hagRule = rule.split("=")[1];
			HagPoint hagPoint;
			if (tmp.containsKey(pointId)) {
				hagPoint = tmp.get(pointId);
			} else {
				hagPoint = new HagPoint();
				tmp.put(pointId, hagPoint);
			}
			// A point id repeated in the raw text adds one rule per line to the same point.
			HagRule.HagRuleBuilder ruleBuilder = new HagRule.HagRuleBuilder(ctx, pointId);
			String[] params = hagRule.split("-X");
			for (String param : params) {
				// "a.B.m=-Xrole:admin" splits into "" and "role:admin"; only segments with exactly
				// one ':' count, so the empty one is skipped and the builder field named role is
				// set to admin by reflection. An unknown field name is logged, but the pair is
				// still stored as a point param.
				String[] kv = param.split(":");
				if (kv.length == 2) {
					try {
						Field field = HagRule.HagRuleBuilder.class.getDeclaredField(kv[0]);
						field.setAccessible(true);
						field.set(ruleBuilder, kv[1]);
					} catch (Exception e) {
						logger.warn(e.getMessage());
					} finally {
						hagPoint.putParam(kv[0], kv[1]);
					}
				}
			}
			hagPoint.addSentryRule(ruleBuilder.build());
		}
		// Replaces every configured point, so rules deleted from the file disappear; a point kept
		// in the file is found throughout.
		HAG_POINT_LOCACHE_CONFCENTER.putAll(tmp);
		HAG_POINT_LOCACHE_CONFCENTER.keySet().retainAll(tmp.keySet());
		return true;
	}

	/**
	 * Exact configured ids win over annotated ones; only when neither has the id are configured
	 * keys tried as Spring simple patterns with '*' wildcards, e.g. com.x.*Service.* matches
	 * com.x.FooService.save. Map iteration order picks among several matching patterns, and null
	 * means no match.
	 */
	public HagPoint getSentryPoint(String id) {
		HagPoint hagPoint = null;
		if (HAG_POINT_LOCACHE_CONFCENTER.containsKey(id)) {
			hagPoint = HAG_POINT_LOCACHE_CONFCENTER.get(id);
		} else if (HAG_POINT_LOCACHE_ANNOTATION.containsKey(id)) {
			hagPoint = HAG_POINT_LOCACHE_ANNOTATION.get(id);
		} else {
			// fall back to configured keys used as wildcard patterns
			for (String key : HAG_POINT_LOCACHE_CONFCENTER.keySet()) {
				if (PatternMatchUtils.simpleMatch(key, id)) {
					hagPoint = HAG_POINT_LOCACHE_CONFCENTER.get(key);
					break;
				}
			}
		}
		return hagPoint;
	}
}
