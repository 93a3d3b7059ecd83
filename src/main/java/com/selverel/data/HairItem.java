/*
 * Extends HairstylesData with helpers to parse ids, prefix the three image paths and check them
 * against a file list.
 */
package com.selverel.data;

import com.selverel.makeup.base.data.HairstylesData;

public class HairItem extends HairstylesData{
    /**
     * A String is parsed as a decimal integer and an Integer is unboxed; any other type throws
     * ClassCastException.
     */
    static int getInt(Object idvalue){
        int id = 0;
        if(idvalue instanceof String){
            id = Integer.parseInt((String)idvalue);
        }
        else{
            id = (Integer) idvalue;
        }
        return id;
    }

    public void prependDir(String prefix){
        // Each call adds another prefix: "t.png" with "hair1" becomes "hair1/t.png".
        thumbnail = prefix+"/"+thumbnail;
        front = prefix+"/"+front;
        alpha = prefix+"/"+alpha;
    }

    /**
     * Returns true for an empty array and stops at the first false.
     */
    boolean bAnd(boolean a[]){
        boolean b = true;
        for(boolean bv : a){
            b = b & bv;
            if(b == false) break;
        }
        return b;
    }

    boolean checkExists(String[] files){
        boolean exists[] = new boolean[]{false, false, false};

        for(int i = 0; i < files.length; i++){
            if(files[i].equals(alpha)){
                exists[0] = true;
            }
            else if(files[i].equals(front)){
                exists[1] = true;
            }
            else if(files[i].equals(thumbnail)){
                exists[2] = true;
            }
        }

        return bAnd(exists);
    }

}
