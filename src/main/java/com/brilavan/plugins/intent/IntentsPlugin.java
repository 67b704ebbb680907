/*
 * Lets JavaScript launch an Android activity described by a plain object, through the Intents
 * plugin. startIntent reads the call's data and fills an Intent from action, category, flags,
 * component or package, data URI, MIME type and extras. It rejects the Intent if nothing beyond
 * the defaults was given, then asks PackageManager whether any activity can handle it. Without
 * methodName the activity is started and the call resolves at once. With methodName the call is
 * saved and the activity is launched for a result, and handleOnActivityResult resolves the saved
 * call when that request code comes back.
 */
package com.brilavan.plugins.intent;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.List;

/**
 * params
 *
 * action string
 *
 * category string
 *
 * flags interge
 *
 * data string
 *
 * type string
 *
 * componentName obj packageName & clazzName
 *
 * extras map<key,value>
 *
 * methodName 传入了则表示为有返回值
 */
@CapacitorPlugin(name = "Intents", requestCodes = {IntentsPlugin.REQUEST_INTENT_CODE})
public class IntentsPlugin extends Plugin {

    // Must match the value listed in the CapacitorPlugin annotation, since handleOnActivityResult
    // compares against it.
    static final int REQUEST_INTENT_CODE = 10010;


    /**
     * PluginCall @{call.getData()}
     * JSObject @{data.getJSObject(key)}
     */
    @PluginMethod
    public void startIntent(PluginCall call){
        JSObject data = call.getData();
        if (data == null) {
            call.reject("android 数据不能为空");
            return;
        }
        // methodName is only tested for emptiness; its content decides nothing else.
        String methodName = call.getString("methodName");
        Intent intent = new Intent();
        // The helper rejects the call itself on bad input, so a false return simply ends here with
        // no second reject.
        if(startIntent(call, data, intent)){
            if (isAvailable(intent)) {
                if (TextUtils.isEmpty(methodName)) {
                    getActivity().startActivity(intent);
                    call.resolve();
                } else {
                    // Saved so that getSavedCall can retrieve it once the launched activity
                    // returns.
                    bridge.saveCall(call);
                    startActivityForResult(call, intent, REQUEST_INTENT_CODE);
                }
            } else {
                call.reject("系统里没有解析指定 Intent 的应用,请检查参数");
            }
        }
    }

    @Override
    protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
        PluginCall savedCall = getSavedCall();
        if (savedCall == null) {
            return;
        }
        // The saved call resolves with no payload; resultCode and the returned Intent are not
        // read.
        if (requestCode == REQUEST_INTENT_CODE) {
            String methodName = savedCall.getString("methodName");
            if (!TextUtils.isEmpty(methodName))
                savedCall.resolve();
        }
    }

    boolean startIntent(PluginCall call, JSObject data, Intent intent) {
        // Tracks whether anything beyond the defaults was supplied; each branch that sets a
        // meaningful field clears it.
        boolean isEmpty = true;
        // 获取 params
        int flags = data.optInt("flags", 0);
        // The action defaults to ACTION_VIEW and the category to CATEGORY_DEFAULT, and neither
        // default counts as input on its own.
        String action = data.getString("action", Intent.ACTION_VIEW);
        String category = data.getString("category", Intent.CATEGORY_DEFAULT);
        String uri = data.getString("data");
        String type = data.getString("type");
        String packageName = data.getString("packageName");
        JSObject componentName = data.getJSObject("componentName");
        JSObject extras = data.getJSObject("extras");
        // 设置值
        if (flags != 0) intent.addFlags(flags);
        intent.setAction(action);
        intent.addCategory(category);
        // A non-empty componentName wins over packageName; packageName is ignored when both are
        // given.
        if (componentName != null && componentName.length() > 0){
            String pn = componentName.optString("packageName");
            String cn = componentName.optString("clazzName");
            if (TextUtils.isEmpty(pn) || TextUtils.isEmpty(cn)){
                call.reject("component 对象中 packageName clazzName 不能为空");
                return false;
            }else {
                intent.setComponent(new ComponentName(pn, cn));
                isEmpty = false;
            }
        }else if (!TextUtils.isEmpty(packageName)){
            intent.setPackage(packageName);
            isEmpty = false;
        }
        // Any action other than the default counts as input, so an object holding only action
        // android.intent.action.SEND passes this check.
        if (!action.equals(Intent.ACTION_VIEW)){
            isEmpty = false;
        }
        if (!TextUtils.isEmpty(uri)){
            intent.setData(Uri.parse(uri));
            isEmpty = false;
        }
        if (!TextUtils.isEmpty(type)){
            intent.setType(type);
            isEmpty = false;
        }
        // Extras are mapped by runtime type: Integer, Float, Long, Double and Boolean keep their
        // type, and anything else is stored as its String.valueOf text, so a nested object becomes
        // its JSON string.
        if (extras != null && extras.length() > 0){
            Iterator<String> iterator = extras.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object opt = extras.opt(key);
                if (opt instanceof Integer){
                    intent.putExtra(key, ((Integer) opt).intValue());
                }else if (opt instanceof Float){
                    intent.putExtra(key, (Float)opt);
                }else if (opt instanceof Long){
                    intent.putExtra(key, (Long)opt);
                }else if (opt instanceof Double){
                    intent.putExtra(key, (Double)opt);
                }else if (opt instanceof Boolean){
                    intent.putExtra(key, ((Boolean) opt).booleanValue());
                }else {
                    intent.putExtra(key, String.valueOf(opt));
                }
            }
        }
        // This check runs after extras are applied, but extras never clear isEmpty, so a call
        // supplying only extras is rejected.
        if (isEmpty) {
            call.reject("Android 参数不能全部为空");
            return false;
        }
        return true;
    }

    boolean isAvailable(Intent intent) {
        PackageManager manager = getContext().getPackageManager();
        List<ResolveInfo> list = manager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        // MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT; an empty
        // list leads startIntent to reject the call.
        return list.size() > 0;
    }
}
