/*
 * Lets code list and open resource files without knowing where they are stored, through one
 * Adapter interface. There are implementations for an asset folder, a file system folder and an
 * ordered group of adapters. MultiAdapter merges listings and tries each source in turn when
 * opening, so for a name found in several places the adapter added first wins. Reopenable ties an
 * adapter to a name so the stream can be opened again from the start.
 */
package com.selverel.data;

import android.content.res.AssetManager;

import com.selverel.libs.utils.BitmapUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class MultiResourcesManager {
    public interface Adapter{
        InputStream open(String path) throws IOException;
        String[] list();
    }

    /**
     * Paths are relative to baseDir inside the assets and are joined with "/".
     */
    public static class AssetAdapter implements Adapter{
        AssetManager assets;
        String baseDir = "";

        public AssetAdapter(AssetManager assets, String baseDir){
            this.assets = assets;
            this.baseDir = baseDir;
        }

        public String[] list(){
            try{
                String[] files = assets.list(baseDir);
                // An empty listing and a failed one both become null.
                if(null == files || files.length <= 0) files = null;
                return files;
            }
            catch(IOException ex){
                return null;
            }
        }

        public InputStream open(String path) throws IOException{
            return assets.open(baseDir+"/"+path);
        }
    }

    public static class FileAdapter implements Adapter{
        String baseDir;
        File  baseDirFile;

        /**
         * One of the setDir overloads must be called before list or open, since both use
         * baseDirFile.
         */
        public void setDir(String baseDir){
            this.baseDir = baseDir;
            baseDirFile = new File(baseDir);
        }

        public void setDir(File dir){
            this.baseDirFile = dir;
            this.baseDir = dir.getAbsolutePath();
        }

        public String[] list(){
            String[] files = baseDirFile.list();
            if(null == files || files.length <= 0) files = null;
            return files;
        }

        public InputStream open(String path) throws IOException{
            // path is resolved relative to baseDirFile.
            return new FileInputStream(new File(baseDirFile, path));
        }

    }

    public static class MultiAdapter implements Adapter{
        ArrayList<Adapter> adapters = new ArrayList<Adapter>();

        public void addAdapter(Adapter adapter){
            adapters.add(adapter);
        }

        /**
         * Joins the listings in the order the adapters were added. Duplicate names are kept, and
         * null is returned when nothing was found.
         */
        public String[] list(){
            ArrayList<String> allFiles = new ArrayList<String>();
            for(Adapter res : adapters){
                String[] files = res.list();
                for(int i = 0; files != null && i < files.length; i++){
                    allFiles.add(files[i]);
                }
            }
            String[] fnames = null;
            if(allFiles.size() > 0){
                fnames = new String[allFiles.size()];
                allFiles.toArray(fnames);
            }
            return fnames;
        }

        /**
         * Returns the first stream that opens. When every adapter fails, or none were added, it
         * returns null instead of throwing.
         */
        public InputStream open(String path) throws IOException{
            InputStream stream = null;
            for(Adapter res : adapters){
                try{
                    stream = res.open(path);
                    break;
                }
                catch(IOException ex){
                }
            }
            return stream;
        }
    }

    public static class Reopenable implements BitmapUtils.ReopenableStream{
        String file;
        Adapter adapter;

        public Reopenable(Adapter adapter, String file){
            this.file = file;
            this.adapter = adapter;
        }

        public InputStream reopen() throws IOException, FileNotFoundException {
            return adapter.open(file);
        }
    }

}
