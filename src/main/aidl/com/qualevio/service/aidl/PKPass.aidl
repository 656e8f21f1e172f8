package com.qualevio.service.aidl;

parcelable PKPass;
