/*
 * Around advice that checks roles before a guarded method runs. A point ID is built from the
 * target's class name and the method name, then looked up in the point cache; with no cached point
 * the call proceeds unchecked. For each rule, in order, an entity is built from the arguments and
 * the service is asked about the rule's role. The first failing rule returns its deny policy's
 * value in place of the call.
 */
package com.ixtavan.yunying.hag.api;

import com.ixtavan.yunying.hag.bo.HagPoint;
import com.ixtavan.yunying.hag.bo.HagRule;
import com.ixtavan.yunying.hag.repository.HagPointLocalCache;
import com.ixtavan.yunying.hag.service.HagService;

import org.aspectj.lang.ProceedingJoinPoint;

public class HagAspect {
	/**
	 * Both collaborators must be set through the setters before doAround is called.
	 */
	private HagService hagService;
	private HagPointLocalCache pointLocalCache;
	
	public HagAspect() {
		super();
	}
	
	@Deprecated
	public HagAspect(String confCenterProperties) { }

	public void setHagService(HagService hagService) {
		this.hagService = hagService;
	}

	public void setPointLocalCache(HagPointLocalCache pointLocalCache) {
		this.pointLocalCache = pointLocalCache;
	}
	
	public Object doAround(ProceedingJoinPoint joinPoint) throws Throwable {
		// Only the method name is used, so overloads share one ID, e.g. com.a.Svc.save.
		String hagPointId = joinPoint.getTarget().getClass().getName() + "." + joinPoint.getSignature().getName();
		final HagPoint hagPoint = pointLocalCache.getSentryPoint(hagPointId);
		if (hagPoint != null) {
			for (HagRule rule : hagPoint.getRules()) {
				if (!hagService.hasRole(new com.ixtavan.yunying.hag.dal.bo.Entity(
						rule.getEntity().getType(joinPoint.getArgs()),
						rule.getEntity().getEntity(joinPoint.getArgs())), 
					rule.getRole(), joinPoint.getArgs())) {
					return rule.getPolicy().getValue(joinPoint.getArgs());
				}
			}
		}
		return joinPoint.proceed();
	}
}
