/*
 * Drives an external identity check through the server and an app that handles the alipays scheme.
 * doExternalVerifiy posts the given type to the certification endpoint; a reply with state 0
 * passes its url to doVerifyExternalByUrl. That method opens the url if hasApplication finds a
 * handler, or else asks the user whether to open a download page. doCheckResult later posts
 * caller-supplied params to the check endpoint on a new thread and reports the outcome by toast.
 * Errors become dialogs on the synchronous path and toasts on the threaded one.
 */
package com.garritra.global;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ZhimaFaceVerify {
    private static final String TAG = "xr.Zhima";
    /**
     * The dialog is built directly on the calling thread with the given context, so that context
     * must be able to host a dialog; the OK button only dismisses it.
     */
    private static void showErrorMsg(String errmsg, Context context){
    	new AlertDialog.Builder(context)    
        .setMessage(errmsg)    
        .setPositiveButton("好的", new DialogInterface.OnClickListener() {     
            @Override    
            	public void onClick(DialogInterface dialog, int which) {     
            		dialog.dismiss();
		}    
            	
        })    
        .show();
    }

    private static void showToast(final String msg,final  Context context){
        // Posting to the context's main looper lets doCheckResult's background thread show toasts,
        // which need a thread with a looper.
        Handler handler  = new Handler (context.getMainLooper());
        handler .post ( new Runnable() {
            public void run () {
                Toast.makeText (context,msg,Toast.LENGTH_LONG).show();;
            }
         });
    }

    /**
     * garritraType must parse as an int, otherwise NumberFormatException is thrown before any
     * request. The request runs synchronously on the calling thread through HttpClient.Call.
     */
    public static void doExternalVerifiy(Context context, String garritraType) {

        final String url = App.getWebBaseUrl() + "/v2/alipaycredit/zhima_certification_external.jso";

        RequestParams params = new RequestParams();
        params.put("app", Integer.parseInt(garritraType));

        HttpClient.Call(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String jsonbody = new String(responseBody, "UTF8");
                    JSONParser parser = new JSONParser();
                    xrLog.d(TAG, "JsonCall,Response[" + jsonbody + "]");

                    JSONObject jsonObject = (JSONObject) parser.parse(jsonbody);
                    // state is read through toString and Long.parseLong, so both a JSON number 0
                    // and a string "0" count as success. For example, {"state":0,"url":u} opens u,
                    // while {"state":2,"msg":m} shows the server-error dialog with m.
                    if (Long.parseLong(jsonObject.get("state").toString()) == 0) {
                        ZhimaFaceVerify.doVerifyExternalByUrl((String)jsonObject.get("url"),context);

                    } else {
                        ZhimaFaceVerify.showErrorMsg("服务器通讯错误:" + jsonObject.get("msg"),context);
                    }
                } catch(UnsupportedEncodingException ex) {
                    ex.printStackTrace();
                    ZhimaFaceVerify.showErrorMsg("意外错误:" + ex.getLocalizedMessage(),context);
                } catch(ParseException ex) {
                    ex.printStackTrace();
                    ZhimaFaceVerify.showErrorMsg("意外错误:" + ex.getLocalizedMessage(),context);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responseBody, Throwable error) {
                // The dialog shows the HTTP status in brackets, followed by the error's localized
                // message.
                ZhimaFaceVerify.showErrorMsg("意外错误:【"+statusCode+"】"+error.getLocalizedMessage(),context);
            }
        }, params, "post");
    }


    private static void doVerifyExternalByUrl(String URL,final Context context){
        if(hasApplication()){
            Intent action = new Intent(Intent.ACTION_VIEW);
            // The activity is started from App.getInstance() rather than the passed context, and
            // starting one from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
            action.setFlags(action.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
            // ""+URL turns a missing url into the literal string "null" instead of passing null to
            // Uri.parse.
            action.setData(Uri.parse(""+URL));
            App.getInstance().startActivity(action);
        }else {
            // With no handler installed, the user is offered a web page to get the app; declining
            // just closes the dialog.
            new AlertDialog.Builder(context)
                    .setMessage("是否下载并安装支付宝完成认证?")
                    .setPositiveButton("好的", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent action = new Intent(Intent.ACTION_VIEW);
                            action.setData(Uri.parse("https://m.alipay.com"));
                            action.setFlags(action.getFlags()|Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getInstance().startActivity(action);

                        }
                    })
                    .setNegativeButton("算了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .show();
            }
    }

    public static void doCheckResult(final RequestParams params, final Context context){
        // A new thread keeps the synchronous Call off the caller's thread; the handler callbacks
        // then run on this thread, which is why results go through showToast.
        new Thread(new Runnable(){
            @Override
            public void run() {

                final String url = App.getWebBaseUrl() + "/v2/alipaycredit/zhima_certification_check.jso";
                HttpClient.Call(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        try {
                            String jsonbody = new String(responseBody, "UTF8");
                            JSONParser parser = new JSONParser();
                            xrLog.d(TAG, "JsonCall,Response[" + jsonbody + "]");

                            JSONObject jsonObject = (JSONObject) parser.parse(jsonbody);
                            // Unlike doExternalVerifiy, any exception here, including one from a
                            // missing state field, becomes an unexpected-error toast.
                            if (jsonObject != null && Long.parseLong(jsonObject.get("state").toString()) == 0) {
                                ZhimaFaceVerify.showToast("验证成功！",context);
                            } else {
                                String msg = String.valueOf(jsonObject.get("msg"));
                                ZhimaFaceVerify.showToast("验证失败:"+msg,context);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            ZhimaFaceVerify.showToast("意外错误:" + ex.getLocalizedMessage(),context);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] responseBody, Throwable error) {
                        ZhimaFaceVerify.showToast("意外错误:【"+statusCode+"】"+error.getLocalizedMessage(),context);
                    }
                }, params, "post");
            }
        }).start();

    }

    private static boolean hasApplication() {
        PackageManager packageManager = App.getInstance().getPackageManager();
        Intent action = new Intent(Intent.ACTION_VIEW);
        action.setData(Uri.parse("alipays://"));
        // GET_RESOLVED_FILTER also returns the matching intent filters, but only the count is
        // used, so any resolver of the alipays scheme counts as installed.
        List<ResolveInfo> list = packageManager.queryIntentActivities(
                action,
                PackageManager.GET_RESOLVED_FILTER);
        return (list != null && list.size() > 0);
    }
}
