/*
 * Base request type: validate always returns 0, and toString uses reflection to list the fields of
 * the runtime class, so any subclass's fields are included.
 */
package com.ixtavan.yunying.hag.common.web;

import java.io.Serializable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;

public class WebRequest implements Serializable{
	private static final long serialVersionUID = 2240205982266934L;

	public int validate(){		
		return 0;
	}

	public String toString() {
		return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
	}
}
