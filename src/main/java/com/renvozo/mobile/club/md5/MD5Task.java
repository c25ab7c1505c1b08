/*
 * Treats the task name as a file path and returns its MD5 digest together with the camera make and
 * model read from EXIF, or null when the file does not exist.
 */
package com.renvozo.mobile.club.md5;

import android.media.ExifInterface;

import com.renvozo.mobile.club.util.MeiosUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5Task extends BaseTask {

	public MD5Task(String tag, String name, Callback cb) {
		super(tag, name, cb);
	}
	
	@Override
	public PhotoInfo executeTask() {
		File fl = new File(name);
		if(!fl.exists()) {
			return null;
		}
		
		PhotoInfo info = new PhotoInfo();
		info.setFile(name);
		// md5sum returns null when reading fails, so the MD5 may be null while the rest is filled
		// in.
		info.setMd5(md5sum(name));
		try {
			ExifInterface exif = new ExifInterface(name);
			info.setManufacturer(exif.getAttribute(ExifInterface.TAG_MAKE));
			info.setModel(exif.getAttribute(ExifInterface.TAG_MODEL));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * 计算文件的MD5
	 */
	public String md5sum(String filename) {
		InputStream fis = null;  
        byte[] buffer = new byte[1024];  
        int numRead = 0; 
        MessageDigest md5;
		try {
			fis = new FileInputStream(filename);
			md5 = MessageDigest.getInstance("MD5");
	        // The file is fed to the digest in 1024-byte chunks, so memory use does not grow with
	        // file size.
	        while ((numRead = fis.read(buffer)) > 0) {
	            md5.update(buffer, 0, numRead);
	        }
	        return MeiosUtils.toHexString(md5.digest());
	    } 
	    catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private void readEXIF(String path) throws IOException {
	}

}
