/*
 * Mutable holder for a page's URL and whether its frame has been shown, starting at "" and false;
 * each setter logs the new value before storing it.
 */
package com.garritra.global;

public class PageInfo {

    private final String TAG = "Pageinfo";

    private boolean mHasFrameShown = false;

    private String  mUrl="";

    public PageInfo(){}

    public boolean getHasFrameShown(){
        return mHasFrameShown;
    }

    public void setHasFrameShown( boolean value) {
        xrLog.d(TAG,"setHasFrameShowDown["+value+"]");
        mHasFrameShown = value;
    }

    public String getUrl(){
        return mUrl;
    }

    public void setUrl( String value) {
        xrLog.d(TAG,"setUrl["+value+"]");
        mUrl = value;
    }

}
