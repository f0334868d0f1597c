/*
 * Contract for text that takes a list of strings and then animates them.
 */
package cn.zenvora.actionblog_per;

import java.util.ArrayList;

public interface IAnimText {

    public void setStrs(ArrayList<String> strs);
    
    public void startAnim();
}
