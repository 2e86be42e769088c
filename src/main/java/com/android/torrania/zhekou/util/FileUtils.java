/*
 * Static helpers for files under the app's folder on external storage, and for plain text and byte
 * I/O. The path constants are built once, from the external storage directory, when the class
 * loads, so they keep that value for the life of the process. Most helpers catch IOException,
 * print it and return a fallback, while savePicToFile passes its IOException to the caller.
 */
package com.android.torrania.zhekou.util;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtils {
	//基本路径
	public static final String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String BASE_URL = new StringBuffer().append(SD_PATH).append("/zhekou").toString();
	//缓存路径
	public static final String CACHE_NORMAL = new StringBuffer().append(BASE_URL).append("/cache").append("/normal").toString();
	public static final String CACHE_MY = new StringBuffer().append(BASE_URL).append("/cache").append("/my").toString();
	//本地存储图片缓存路径
	public static final String CACHE_PIC = new StringBuffer().append(BASE_URL).append("/image").toString();
	
	
	/**
	 * 创建一个文件
	 * @param path
	 * @param filename
	 * @return
	 */
	public static File createFile(String path, String filename) {
		// Missing parent folders are made first. If createNewFile fails, the exception is printed
		// and a File that may not exist on disk is still returned.
		File file = null;
		try {
			File dir = new File(path);			
			if (!dir.exists()) {				
				dir.mkdirs();				
			}
			file = new File(dir, filename);
			
			if (!file.exists()) {
				
				file.createNewFile();		
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return file;
	}
	
	/**
	 * For a directory, only its direct children are deleted and the directory itself is kept;
	 * File.delete fails on a non-empty subdirectory, which then stays.
	 */
	public static void deleteFiles(String path, String filename) {
		File file = new File(path, filename);
		if (file.isFile()) {
			file.delete();
		}else if (file.exists() && file.isDirectory()) {  
			   for (File files : file.listFiles()) {  
				   files.delete();
			   }  
		}
	}
	
	/**
	 * 删除文件夹下的所有文件
	 * @param dir
	 */
	public static void deleteDirFiles(String dir){
		File file = new File(dir);
		if(!file.exists()){
			Log.i("FileUtils delete dir--->", "dir doesn't exist!");
			return;
		}
		for(File f: file.listFiles()){
			f.delete();
		}
	}
	
	
	
	/**
	 * 读一个文件
	 * 
	 * @param file
	 * @return
	 */
	public static String readFile(File file) {
		// readLine drops line endings, so a file with the lines "a" and "b" comes back as "ab". On
		// any read error the result is the empty string.
		String data = "";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(file));
			StringBuffer buffer = new StringBuffer();
			String temp = "";
			while (true) {
				temp = reader.readLine();
				if (temp == null) {
					break;
				}
				buffer.append(temp);
			}
			data = buffer.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	/**
	 * 写入到文件中
	 * 
	 * @param file
	 * @param data
	 */
	public static void writeToFile(File file, String data) {
		// FileWriter opens without append, so any existing contents are replaced.
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(data);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * 图片存储到本地
	 * @param buffer
	 * @param fileName
	 * @throws IOException
	 */
	public static void savePicToFile(byte[] buffer, String fileName) throws IOException {
		// The stream is closed in finally even when write fails, and the IOException reaches the
		// caller.
		FileOutputStream fos = new FileOutputStream(fileName);
		try {
			fos.write(buffer, 0, buffer.length);
		} finally {
			fos.close();
		}
	}
	
	/**
	 * 读图片从本地
	 * @param pictureFile
	 * @return
	 */
	public static InputStream readPicFromFile(File pictureFile) {  
		// Returns null when the file cannot be opened; otherwise the caller owns the stream and
		// must close it.
		InputStream input = null;
	    try {
	    	input = new FileInputStream(pictureFile);
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    }
		return input;
	}
	
	public static File createDir(String dir) {
		
		File file = new File(dir);
		
		if(!file.exists()){
			file.mkdirs(); 
		}
		return file;
	}
	
	/**
	 * @Description: 根据当前时间生成文件的名称
	 * @return
	 */
	public static String radomFileName() {
		// The pattern gives 17 digits, from the year down to the millisecond, so two calls in the
		// same millisecond return the same name.
		Date dt = new Date(System.currentTimeMillis());
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmssSSS");

		String fileName = fmt.format(dt);

		return fileName;
	}
	
}
