package com.qualevio.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qualevio.service.aidl.PKPass;
import com.qualevio.service.aidl.passService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the separate passbook service app, whose service answers the action
 * start.com.xiong.service.pkpassService on a device. It keeps passes in memory, keyed by
 * pass.json's passTypeIdentifier and serialNumber.
 */
public class PassStoreService extends Service {
	private final Map<List<String>, PKPass> passes = new HashMap<List<String>, PKPass>();

	private static List<String> key(String typeIdentifer, String serialNum) {
		return Arrays.asList(typeIdentifer, serialNum);
	}

	private static List<String> key(PKPass pkpass) {
		return key(pkpass.getPassJson().optString("passTypeIdentifier"),
				pkpass.getPassJson().optString("serialNumber"));
	}

	private final passService.Stub binder = new passService.Stub() {
		@Override
		public synchronized PKPass getPassWithTypeIdentifer(String typeIdentifer, String serialNum) {
			return passes.get(key(typeIdentifer, serialNum));
		}

		@Override
		public synchronized boolean addPKPass(PKPass pkpass) {
			return passes.putIfAbsent(key(pkpass), pkpass) == null;
		}

		@Override
		public synchronized boolean containsPass(PKPass pkpass) {
			return passes.containsKey(key(pkpass));
		}

		@Override
		public synchronized boolean removePass(PKPass pkpass) {
			return passes.remove(key(pkpass)) != null;
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
