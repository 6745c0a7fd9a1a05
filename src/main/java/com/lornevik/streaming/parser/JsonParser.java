/*
 * Base for parsers whose content is JSON. JsonParserTask.doInBackgroundParse loads the text from a
 * file or a string, wraps it in a JSONObject and hands it to the subclass's
 * doInBackgroundJsonParse. The bundle that comes back is tagged with RESULT_SUCCESS, and a
 * JSONException goes through onException instead. The remaining helpers copy one JSON value into a
 * Bundle under a caller-chosen key. Each first checks hasKey, so a missing key, a JSON null or a
 * null object leaves the bundle unchanged.
 */
package com.lornevik.streaming.parser;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import com.lornevik.streaming.content.ResourcesUtil;
import com.lornevik.streaming.graphics.ColorUtil;
import com.lornevik.streaming.graphics.ImageBundle;
import com.lornevik.streaming.util.Assert;
import com.lornevik.streaming.util.Log;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonParser extends Parser {

    //-------------------------------------------------------------------------------------------------------------------
    // Methods

    public JsonParser(Context context) {
        super(context);
    }

    //-------------------------------------------------------------------------------------------------------------------
    // Parser Task

    public abstract static class JsonParserTask extends ParserTask {

        public JsonParserTask(Parser parser) {
            super(parser);
        }

        /**
         * Content from mContentFile, when set, replaces any mContentStr. Missing content or
         * invalid JSON gives ERROR_PARSING_ERROR, and a completed parse gives RESULT_SUCCESS.
         */
        @Override
        protected Bundle doInBackgroundParse(Object... params) {
            if (mContentFile != null) {
                mContentStr = ResourcesUtil.readFileContent(mContentFile);
            }
            if (mContentStr == null) {
                return createEmptyDataBundle(ERROR_PARSING_ERROR);
            }

            try {
                JSONObject jsonContent = new JSONObject();
                // check array of json
                String contentStr = mContentStr.trim();
                // JSONObject cannot hold a top-level array, so the raw array text is stored under
                // "Array" and subclasses must parse it themselves. An empty string takes the else
                // branch, throws JSONException and yields ERROR_PARSING_ERROR.
                if (!TextUtils.isEmpty(contentStr) && contentStr.startsWith("[")) {
                    jsonContent.put("Array", contentStr);
                } else {
                    jsonContent = new JSONObject(contentStr);
                }

                // A subclass may return null, and an empty bundle is created so the success code
                // can still be reported.
                Bundle bundle = doInBackgroundJsonParse(jsonContent);
                if (bundle == null) bundle = new Bundle();
                // This overwrites any KEY_INT_RESULT the subclass set, so a bundle that gets this
                // far always reports success.
                bundle.putInt(KEY_INT_RESULT, RESULT_SUCCESS);
                return bundle;

            } catch (JSONException e) {
                // JSONExceptions thrown by the subclass's parse also end here, and subclasses can
                // override onException to return a different bundle.
                return onException(e);
            }
        }

        protected abstract Bundle doInBackgroundJsonParse(JSONObject jsonContent) throws JSONException;

        protected Bundle onException(JSONException e) {
            Log.e(getTag(), e.toString());
            // The whole raw content is logged at debug level to help locate the bad JSON.
            Log.d(getTag(), mContentStr);
            return createEmptyDataBundle(ERROR_PARSING_ERROR);
        }

        //------------------------------------------------------------------------------------------------------------------------------------

        public JSONObject getJsonObject(JSONObject jsonObj, String jsonKey) throws JSONException {
            // Returns null for a missing key or JSON null, and also when the value is not an
            // object, after reporting it through Assert.fail.
            if (hasKey(jsonObj, jsonKey)) {
                try {
                    return (JSONObject) jsonObj.get(jsonKey);
                } catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                    return null;
                }
            }
            return null;
        }

        /**
         * Same contract as getJsonObject, but for arrays: it returns null when the key is missing,
         * the value is null or the value is not an array.
         */
        public JSONArray getJsonArray(JSONObject jsonObj, String jsonKey) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                try {
                    return (JSONArray) jsonObj.get(jsonKey);
                } catch (ClassCastException e) {
                    Assert.fail(getTag(), "getChildJsonArray() - JsonKey: " + jsonKey + " e:" + e);
                    return null;
                }
            }
            return null;
        }

        public void putBooleanInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                // Strings "true" and "false" are coerced by JSONObject, and any other value throws
                // JSONException out of the helper.
                boolean value = jsonObj.getBoolean(jsonKey);
                bundle.putBoolean(key, value);
            }
        }

        public void putIntInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                // Numbers and numeric strings are coerced, so 2.7 or "2.7" is stored as 2.
                int value = jsonObj.getInt(jsonKey);
                bundle.putInt(key, value);
            }
        }

        /**
         * An Integer value is stored as a pixel count unchanged, and a String goes through the
         * device density scale; any other type, such as 12.5, stores nothing.
         */
        public void putDensityPixelsInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key, Context context)
                throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                Object value = jsonObj.get(jsonKey);
                if (value instanceof Integer) {
                    bundle.putInt(key, (Integer) value);
                } else if (value instanceof String) {
                    String strValue = (String) value;
                    float densityPixelScale = ResourcesUtil.getDensityPixelScale(context);
                    int intValue = ResourcesUtil.densityPixelsStringToPixels(densityPixelScale, strValue);
                    bundle.putInt(key, intValue);
                }
            }
        }

        public void putColorInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            String colorStr = null;
            try {
                if (hasKey(jsonObj, jsonKey)) {
                    // getString turns a numeric value into text, so the number also goes through
                    // parseColor; an empty string stores nothing.
                    colorStr = jsonObj.getString(jsonKey);
                    if (!colorStr.isEmpty()) {
                        int color = ColorUtil.parseColor(colorStr);
                        bundle.putInt(key, color);
                    }
                }
            } catch (IllegalArgumentException e) {
                // A colour string that parseColor rejects stores nothing and is reported through
                // Assert.fail.
                Assert.fail(getTag(), "putColorInBundle() - jsonKey: " + jsonKey + " - colorStr: " + colorStr + " e:" + e);
            }
        }

        public void putStringArrayInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                ArrayList<String> arraylist = new ArrayList<String>();
                JSONArray strArray = jsonObj.getJSONArray(jsonKey);
                int strArrayLength = strArray.length();
                for (int i = 0; i < strArrayLength; ++i) {
                    // Each element must be a JSON object, which is stored as its JSON text; a
                    // plain string element throws JSONException.
                    arraylist.add(strArray.getJSONObject(i).toString());
                }
                // With an empty key the list is built but never stored.
                if (!key.isEmpty()) {
                    bundle.putStringArrayList(key, arraylist);
                }
            }
        }

        public void putStringInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String value = jsonObj.getString(jsonKey);
                // Empty strings are not stored, so readers see a missing key instead of "".
                if (!TextUtils.isEmpty(value)) {
                    bundle.putString(key, value);
                }
            }
        }

        public void putDoubleInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                double value = jsonObj.getDouble(jsonKey);
                bundle.putDouble(key, value);
            }
        }

        public void putImageFromUriInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            // One hour, which HttpDownloader sends as max-age=3600.
            putImageFromUrlInBundle(jsonObj, jsonKey, bundle, key, ImageBundle.DEFAULT_HTTP_CACHE_MAX_AGE);
        }

        public void putImageFromUrlInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key, long httpCacheMaxAge)
                throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String url = jsonObj.getString(jsonKey);
                // Only strings matching Patterns.WEB_URL are kept. The result is a nested image
                // bundle holding the cache age and a single variant with the URL, normalized by
                // ImageBundle.
                if (Patterns.WEB_URL.matcher(url).matches()) {
                    Bundle variantBundle = new Bundle();
                    variantBundle.putString("Url", url);
                    Bundle imageBundle = new Bundle();
                    imageBundle.putLong("HttpCacheMaxAge", httpCacheMaxAge);
                    ImageBundle.addImageVariant(imageBundle, variantBundle);
                    ImageBundle.normalize(imageBundle);
                    bundle.putBundle(key, imageBundle);
                }
            }
        }

        public void putIntCoordInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                // Only the first two elements are used: fewer than two throws JSONException, and
                // any extra elements are ignored.
                JSONArray posJsonArray = jsonObj.getJSONArray(jsonKey);
                int[] pos = new int[2];
                pos[0] = posJsonArray.getInt(0);
                pos[1] = posJsonArray.getInt(1);
                bundle.putIntArray(key, pos);
            }
        }

        public void putDoubleCoordInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                JSONArray posJsonArray = jsonObj.getJSONArray(jsonKey);
                double[] pos = new double[2];
                pos[0] = posJsonArray.getDouble(0);
                pos[1] = posJsonArray.getDouble(1);
                bundle.putDoubleArray(key, pos);
            }
        }

        /**
         * Builds one pair from two separate string fields, e.g. "59.9" and "10.7" become [59.9,
         * 10.7], and only when both are present and non-empty.
         */
        public void putDoubleCoordInBundle(JSONObject jsonObj, String jsonKey1, String jsonKey2, Bundle bundle, String key)
                throws JSONException {
            if (hasKey(jsonObj, jsonKey1) && hasKey(jsonObj, jsonKey2)) {
                String stringJsonValue1 = jsonObj.getString(jsonKey1);
                String stringJsonValue2 = jsonObj.getString(jsonKey2);
                if (!TextUtils.isEmpty(stringJsonValue1) && !TextUtils.isEmpty(stringJsonValue2)) {
                    try {
                        Double doubleValue1 = Double.parseDouble(stringJsonValue1);
                        Double doubleValue2 = Double.parseDouble(stringJsonValue2);
                        double[] pos = new double[2];
                        pos[0] = doubleValue1;
                        pos[1] = doubleValue2;
                        bundle.putDoubleArray(key, pos);
                    } catch (NumberFormatException e) {
                        Assert.fail(getTag(), "putDoubleCoordInBundle() - JsonKey: " + jsonKey1 + "," + jsonKey2 + " e:" + e);
                    }
                }
            }
        }

        public void putUrlInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String value = jsonObj.getString(jsonKey);
                // A value that does not match Patterns.WEB_URL is dropped without any report.
                if (Patterns.WEB_URL.matcher(value).matches()) {
                    bundle.putString(key, value);
                }
            }
        }

        public <EnumClass extends Enum<EnumClass>> void putEnumInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key,
                Class<EnumClass> enumClass) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String value = jsonObj.getString(jsonKey);
                // The value is upper-cased with English rules before lookup, so "left" matches
                // LEFT whatever the default locale. An unknown name throws
                // IllegalArgumentException, which is not caught here.
                bundle.putSerializable(key, Enum.valueOf(enumClass, value.toUpperCase(Locale.ENGLISH)));
            }
        }

        public void putFloatInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                // The value is read as text and then parsed, so both 1.5 and "1.5" are stored as
                // 1.5f.
                String value = jsonObj.getString(jsonKey);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        Float floatValue = Float.parseFloat(value);
                        bundle.putFloat(key, floatValue);
                    } catch (NumberFormatException e) {
                        Assert.fail(getTag(), "putFloatInBundle() - JsonKey: " + jsonKey + " e:" + e);
                    }
                }
            }
        }

        public void putIntFromFloatInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String value = jsonObj.getString(jsonKey);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // The fraction is cut toward zero: "12.9" becomes 12 and "-3.7" becomes
                        // -3. Text that does not parse is ignored without any report, unlike the
                        // other numeric helpers.
                        Float floatValue = Float.parseFloat(value);
                        bundle.putInt(key, floatValue.intValue());
                    } catch (NumberFormatException e) {
                        // Do nothing
                    }
                }
            }
        }

        public void putLongInBundle(JSONObject jsonObj, String jsonKey, Bundle bundle, String key) throws JSONException {
            if (hasKey(jsonObj, jsonKey)) {
                String value = jsonObj.getString(jsonKey);
                if (!TextUtils.isEmpty(value)) {
                    try {
                        // Only whole-number text parses, so "12.0" fails and is reported through
                        // Assert.fail with nothing stored.
                        Long longValue = Long.parseLong(value);
                        bundle.putLong(key, longValue);
                    } catch (NumberFormatException e) {
                        Assert.fail(getTag(), "putLongInBundle() - JsonKey: " + jsonKey + " e:" + e);
                    }
                }
            }
        }

        public boolean hasKey(JSONObject jsonObj, String jsonKey) {
            // isNull is true both for a missing key and for an explicit JSON null, so every helper
            // treats the two alike, and a null object makes every helper do nothing.
            return jsonObj != null && !jsonObj.isNull(jsonKey);
        }
    }
}
