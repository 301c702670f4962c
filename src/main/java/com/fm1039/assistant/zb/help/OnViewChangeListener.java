/*
 * Callback contract for reporting that the view at a given position became current.
 */
package com.fm1039.assistant.zb.help;

public interface OnViewChangeListener {        
    public void OnViewChange(int position);      
}
