/*
 * Serializable bean for one favorite of a user: id, the ftype int, the fkey string, the user name
 * and isdel. DaoTest expects add with isdel 1 to hide the favorite from queryUserFavorites and add
 * with isdel 0 to show it again.
 */
package com.ixtavan.yunying.hag.dal.bo.admin;

import java.io.Serializable;

public class UserFavorite implements Serializable {
	private static final long	serialVersionUID	= 1L;
	private Long	id;
	private int	ftype;
	private String	fkey;
	private int	isdel;
	private String	userName;

	public UserFavorite() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getFtype() {
		return ftype;
	}

	public void setFtype(int ftype) {
		this.ftype = ftype;
	}

	public String getFkey() {
		return fkey;
	}

	public void setFkey(String fkey) {
		this.fkey = fkey;
	}

	public int getIsdel() {
		return isdel;
	}

	public void setIsdel(int isdel) {
		this.isdel = isdel;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
