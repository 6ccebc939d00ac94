package com.ixtavan.yunying.hag.example;

import com.ixtavan.yunying.hag.annotation.RequiredRole;
import com.ixtavan.yunying.hag.dal.bo.Entity;

/**
 * The example's guarded methods: by @RequiredRole, or by hag-rule.properties alone (auditOf).
 */
public class ReportService {

	@RequiredRole(name = "reader")
	public String read(String user) {
		return "report read by " + user;
	}

	@RequiredRole(name = "reader", entityType = "1", policyS = "exception")
	public String readAsType1(String user) {
		return "report read by " + user + " as type 1";
	}

	/** hag-rule.properties guards this point with the role exporter instead. */
	@RequiredRole(name = "reader", policyS = "bool")
	public boolean export(String user) {
		return true;
	}

	public String auditOf(Entity account) {
		return "audit log of " + account.getName();
	}

	@RequiredRole(name = "vip_reader", entityS = "args[1]")
	public String vipReport(String title, String user) {
		return title + " for " + user;
	}
}
