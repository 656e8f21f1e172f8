/*
 * Holds one pass bundle: manifest.json and pass.json as JSON objects, the signature file as text,
 * and six optional images re-encoded as base64 PNG strings. It is filled either by initWithData,
 * which unpacks a zip archive into a temp directory, or by initWithCurPath, which reads an already
 * unpacked directory. Both read the manifest first, then pass.json, then the images, then the
 * signature. As a Parcelable it crosses process boundaries through writeToParcel and CREATOR,
 * which must agree on field order.
 */
package com.qualevio.service.aidl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import com.qualevio.ulit.SafeJSONReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.json.JSONException;
import org.json.JSONObject;
import org.ligi.axt.AXT;

public class PKPass implements Parcelable{
	private String background;
	private String footer;
	private String icon;
	private String logo;
	private String strip;
	private String thumbnail;
	private String signature;
	private JSONObject manifest_json;
	private JSONObject pass_json;
	@Override
	public int describeContents(){
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags){
		Log("service writeToParcel!");
		dest.writeString(background);
		dest.writeString(footer);
		dest.writeString(icon);
		dest.writeString(logo);
		dest.writeString(strip);
		dest.writeString(thumbnail);
		dest.writeString(signature);
		// Parcel order must match readFromParcel: seven strings, then pass.json, then
		// manifest.json. A JSON field that was never read goes as null and comes back null.
		dest.writeString(toString(pass_json));
		dest.writeString(toString(manifest_json));
	}
	/**
	 * createFromParcel goes through the private constructor, which reads fields back in the order
	 * writeToParcel wrote them.
	 */
	public static final Parcelable.Creator<PKPass> CREATOR=new Parcelable.Creator<PKPass>(){
		public PKPass createFromParcel(Parcel source){
			return new PKPass(source);
		}
		
		public PKPass[] newArray(int size){
			return new PKPass[size];
		}
	};
	
	public PKPass(){
		
	}
	private PKPass(Parcel source){
		readFromParcel(source);
	}
	/**
	 * A JSONException on pass.json skips the manifest.json read, so on a fresh object
	 * manifest_json stays null; the exception is only logged.
	 */
	public void readFromParcel(Parcel source){
		Log("service readFromParcel!");
		
		background=source.readString();
		footer=source.readString();
		icon=source.readString();
		logo=source.readString();
		strip=source.readString();
		thumbnail=source.readString();
		signature=source.readString();
		try {
			pass_json=toJson(source.readString());
			manifest_json=toJson(source.readString());
		} catch (JSONException e) {
			Log("String to JSONObject failed!");
			e.printStackTrace();
		}
		Log("readFromParcel end");
	}
	private String toString(JSONObject json){
		return json==null?null:json.toString();
	}
	private JSONObject toJson(String str) throws JSONException{
		return str==null?null:new JSONObject(str);
	}
	/**
	 * Fields are assigned in order and each failure returns early, so a pass missing pass.json
	 * keeps its manifest but gets no images or signature. temp_path gains a trailing slash so the
	 * signature path, built without a separator, lands inside the directory.
	 */
	public void initWithData(String pkpass_path,String temp_path){
		if(!temp_path.endsWith("/"))
			temp_path=temp_path+"/";
		File dir_file=new File(temp_path);
		dir_file.mkdirs();
		if(!dir_file.exists()){
			Log("Problem creating the temp dir:"+temp_path);
			return;
		}
		Log("zipfile");
		// An exception from opening or extracting the archive is only printed, so the manifest
		// read below then runs on whatever files the temp directory already holds.
		try {
			ZipFile zipFile=new ZipFile(pkpass_path);
			// The check runs before anything is written, so a single entry resolving outside the
			// directory stops the whole extraction.
			if(!entriesStayInside(zipFile, dir_file)){
				Log("Pass contains entries outside the temp dir:"+pkpass_path);
				return;
			}
			zipFile.extractAll(temp_path);
		} catch (ZipException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Log("json");
		try {
			String readToString=AXT.at(new File(temp_path+"/manifest.json")).readToString();
			manifest_json=SafeJSONReader.readJSONSafely(readToString);
		} catch (FileNotFoundException e) {
			Log("Pass contains no Manifest - or PassAndroid could not read it");
			return;
		} catch (Exception e) {
			Log("Problem with manifest.json: " + e);
			return;
		}
		try {
			String readToString=AXT.at(new File(temp_path + "/pass.json")).readToString();
			pass_json = SafeJSONReader.readJSONSafely(readToString);
		} catch (FileNotFoundException e) {
			Log("Pass contains no pass - or PassAndroid could not read it");
			return;
		} catch (Exception e) {
			Log("Problem with pass.json: " + e);
			return;
		}
		background = findBitmapBase64(temp_path, "background");
		footer = findBitmapBase64(temp_path, "footer");
		icon = findBitmapBase64(temp_path, "icon");
		logo = findBitmapBase64(temp_path, "logo");
		strip = findBitmapBase64(temp_path, "strip");
		thumbnail = findBitmapBase64(temp_path, "thumbnail");
		try {
			signature=AXT.at(new File(temp_path+"signature")).readToString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Returns true only when manifest.json, pass.json and signature are all regular files and read
	 * without error. Fields read before a failure stay set. A trailing slash is dropped because
	 * each child path below adds its own.
	 */
	public boolean initWithCurPath(String path){
		if(path.endsWith("/"))
			path = path.substring(0, path.length()-1);
		File dir_file=new File(path);
		if(dir_file.exists()&&dir_file.isDirectory()){
			File manifist_file=new File(path+"/manifest.json");
			if(manifist_file.exists()&&manifist_file.isFile()){
				try{
					String readToString=AXT.at(manifist_file).readToString();
					manifest_json=SafeJSONReader.readJSONSafely(readToString);
				}catch(Exception e){
					Log(e.getMessage());
					e.printStackTrace();
					return false;
				}
				File pass_file=new File(path+"/pass.json");
				if(pass_file.exists()&&pass_file.isFile()){
					try{
						String readToString=AXT.at(pass_file).readToString();
						pass_json=SafeJSONReader.readJSONSafely(readToString);
					}catch(Exception e){
						Log(e.getMessage());
						e.printStackTrace();
						return false;
					}
					background = findBitmapBase64(path, "background");
					footer = findBitmapBase64(path, "footer");
					icon = findBitmapBase64(path, "icon");
					logo = findBitmapBase64(path, "logo");
					strip = findBitmapBase64(path, "strip");
					thumbnail = findBitmapBase64(path, "thumbnail");
					File sign_file=new File(path+"/signature");
					if(sign_file.exists()&&sign_file.isFile()){
						try{
							signature=AXT.at(sign_file).readToString();
							return true;
						}catch(IOException e){
							e.printStackTrace();
							return false;
						}
					}else{
						Log("signature not exist or not a file");
						return false;
					}
				}else{
					Log("pass.json not exist or not a file!");
					return false;
				}
				
			}else{
				Log("manifist.json not exist or not a file!");
				return false;
			}
		}else{
			Log("Path is not exist!");
			return false;
		}
	}
	
	public String getBackground(){
		return background;
	}
	public String getFooter(){
		return footer;
	}
	public String getIcon(){
		return icon;
	}
	public String getLogo(){
		return logo;
	}
	public String getStrip(){
		return strip;
	}
	public String getThumbnail(){
		return thumbnail;
	}
	public String getSignature(){
		return signature;
	}
	public JSONObject getPassJson(){
		return pass_json;
	}
	public JSONObject getManifestJson(){
		return manifest_json;
	}
	
	private String findBitmapBase64(String path, String name) {
	    	
	    	String res = path + "/" + name + "@2x.png";
	        Bitmap bit;
	        File bitMapFile = new File(res);
	        if(bitMapFile.exists()) {
	        	
	        	bit = BitmapFactory.decodeFile(res);
	        	if(bit!=null) return convertBitmapToString(bit);
	        }
	        res = path + "/" + name + ".png";
	        bitMapFile = new File(res);
	        if (bitMapFile.exists()) {
	        	bit = BitmapFactory.decodeFile(res);
	        	if(bit!=null) return convertBitmapToString(bit);
	        }

	        return null;
	    }
	 /**
	  * Resolves each entry name against dir canonically. With dir /tmp/p the base is "/tmp/p/":
	  * entry "img/a.png" gives "/tmp/p/img/a.png" and passes, while "../x" gives "/tmp/x" and
	  * fails. The second test admits an entry resolving to the directory itself, such as ".". An
	  * archive with no header list counts as inside.
	  */
	 private boolean entriesStayInside(ZipFile zipFile, File dir) throws ZipException, IOException {
	        java.util.List<?> headers = zipFile.getFileHeaders();
	        if (headers == null) {
	        	return true;
	        }
	        String base = dir.getCanonicalPath() + File.separator;
	        for (Object header : headers) {
	        	String name = ((FileHeader) header).getFileName();
	        	String target = new File(dir, name).getCanonicalPath();
	        	if (!target.startsWith(base) && !(target + File.separator).equals(base)) {
	        		return false;
	        	}
	        }
	        return true;
	    }
	 /**
	  * Decodes and re-encodes rather than copying the file bytes, so the output is always PNG. The
	  * quality value 100 is ignored for lossless PNG. Base64.DEFAULT inserts line breaks into the
	  * resulting string.
	  */
	 private String convertBitmapToString(Bitmap bitmap)
	    {
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();//outputstream
	        bitmap.compress(Bitmap.CompressFormat.PNG,100, baos);
	        byte[] appicon = baos.toByteArray();
	        return Base64.encodeToString(appicon, Base64.DEFAULT);  
	    }
	 String TAG="PKPass";
	 private void Log(String message){
	    	Log.v(TAG,message);
	    }
}
