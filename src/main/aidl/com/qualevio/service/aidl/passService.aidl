package com.qualevio.service.aidl;

import com.qualevio.service.aidl.PKPass;

interface passService {
	PKPass getPassWithTypeIdentifer(String typeIdentifer, String serialNum);
	boolean addPKPass(in PKPass pkpass);
	boolean containsPass(in PKPass pkpass);
	boolean removePass(in PKPass pkpass);
}
