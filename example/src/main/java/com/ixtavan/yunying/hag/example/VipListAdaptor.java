package com.ixtavan.yunying.hag.example;

import com.ixtavan.yunying.hag.adaptor.AbstractPermissionAdaptor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The example's adaptor for the external resource external_vip: the entities named in a VIP list
 * file (one name a line) hold it. While the file cannot be read, the store repository answers.
 */
public class VipListAdaptor extends AbstractPermissionAdaptor {
	private File vipFile;

	public void setVipFile(File vipFile) {
		this.vipFile = vipFile;
	}

	@Override
	public String resource() {
		return "external_vip";
	}

	@Override
	public boolean hasPermission(Object entity, Object... params) {
		try {
			return Files.readAllLines(vipFile.toPath()).contains(getEntity(entity, params).getName());
		} catch (IOException e) {
			throw new IllegalStateException("VIP list unreadable: " + vipFile, e);
		}
	}
}
