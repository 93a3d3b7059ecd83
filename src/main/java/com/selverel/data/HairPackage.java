package com.selverel.data;

import android.content.res.AssetManager;

import com.selverel.libs.data.PListParser;
import com.selverel.utils.AppKeys;
import com.selverel.libs.utils.BitmapUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Node;

public class HairPackage { 
	AssetManager assets;
	String baseDir;
	
	public void setAssetManager(AssetManager assets){
		this.assets = assets;
	}
	
	public void setDir(String baseDir){
		this.baseDir = baseDir;
	}
	
	public String fullPath(String file){
		return baseDir+"/"+file;
	}

	public InputStream open(String file) throws IOException{
		return openStream(fullPath(file), this.assets);
	}
	
	public static InputStream openStream(String path, AssetManager assets) throws IOException{
		InputStream stream;
        // The prefix is removed and the rest is opened relative to the assets root; only this
        // branch uses the AssetManager.
        if(path.startsWith("asset://")){
        	path = path.substring("asset://".length());
        	stream = assets.open(path);
        }
        else{
        	path = path.startsWith("file://") ? path.substring("file://".length()) : path;
        	stream = new FileInputStream(path);
        }
        return stream;
	}
	
	public static InputStream openStream(String path) throws IOException{
		// Uses the assets of the AppKeys context, which must already be set.
		return openStream(path, AppKeys.getContext().getAssets());
	}
	
	public static boolean isFileReadable(String path, AssetManager assets){
		InputStream stream = null;
		boolean readable = false;
		// Opening is the test: the stream is closed right after, and any IOException just gives
		// false.
		try {
			stream = openStream(path, assets);
			readable = true;
		} catch (IOException e) {
		}
		IOUtils.closeQuietly(stream);
		return readable;
	}
		
	/**
	 * Returns null when info.plist cannot be opened or read, so callers must check.
	 */
	public ArrayList<Object> loadPList() {
		String plistname = baseDir+"/info.plist";
		InputStream is = null;
		ArrayList<Object> plist = null;
		try{
			is = openStream(plistname, this.assets);
			Node doc = PListParser.parse(is);
			plist = PListParser.simplifyRecursive(doc);
		} catch (FileNotFoundException e2) {
		} catch (IOException e) {
		}
		
		IOUtils.closeQuietly(is);
		return plist;
	}
    
	public boolean allFilesExist(HairItem hairItem){
		boolean allExist = false;
		// Uses the item's paths as stored, not through fullPath, so they need their own prefix or
		// full path. The checks stop early: alpha is tried only when thumb and front both open.
		if(isFileReadable(hairItem.thumbnail, this.assets) && isFileReadable(hairItem.front, this.assets)){
			allExist = isFileReadable(hairItem.alpha, this.assets);
		}
		return allExist;
	}
	
	/**
	 * path is joined to names by plain concatenation, so it must end with a separator. Returns
	 * true only when every entry was written.
	 */
	private boolean unpackZip(String path, String zipname){
		boolean success = false;
        InputStream is;
        ZipInputStream zis = null;
        FileOutputStream fout = null;
        try {
            is = new FileInputStream(path+zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));          
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) 
            {
                String filename = ze.getName();

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                   File fmd = new File(path+filename);
                   fmd.mkdirs();
                   continue;
                }

                fout = new FileOutputStream(path+filename);

                // Copies each entry in 1024-byte chunks until read returns -1 at the end of that
                // entry.
                while ((count = zis.read(buffer)) != -1) 
                {
                    fout.write(buffer, 0, count);             
                }

                fout.close();               
                zis.closeEntry();
            }

            zis.close();
            success = true;
        } catch(IOException e) {
        	e.printStackTrace();
		} finally {
			// On success both streams are already closed; closeQuietly ignores the second close
			// and also covers the failure path.
			IOUtils.closeQuietly(fout);
			IOUtils.closeQuietly(zis);
		}
		return success;
	}
	
	public static class Reopenable implements BitmapUtils.ReopenableStream{
		String file;
		AssetManager assets;
		
		public Reopenable(String file, AssetManager assets){
			this.file = file;
			this.assets = assets;
		}
		
		/**
		 * Each call opens a new stream from the start of the file.
		 */
		public InputStream reopen() throws IOException, FileNotFoundException {
			return openStream(file, assets);
		}	
	}
	
	public static Reopenable getReopenable(String file, AssetManager assets){
		return new Reopenable(file, assets);
	}
}
