package com.epson.lwprint.sdk.formdata;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PlistParser {
    private static final String TagPlist = "plist";
    private static final String TagString = "string";
    private static final String TagReal = "real";
    private static final String TagInteger = "integer";
    private static final String TagArray = "array";
    private static final String TagTrue = "true";
    private static final String TagFalse = "false";
    private static final String TagKey = "key";
    private static final String TagDict = "dict";
    private static final String TagData = "data";
    private static final String TagDate = "date";

    /**
     * Parse and build the plist data.
     * @param stream plist data
     * @param close true close stream after parsing. false doesn't close stream.
     * @return object
     */
    public static Object parse(InputStream stream, boolean close) {
        Object o;
        try {
            // Any exception during parsing is caught below, and the method then returns null
            // instead of throwing.
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, "UTF-8");
            // Events are skipped until the plist element is reached. The parser then steps past it
            // to the first value tag, which is the root object.
            while (! TextUtils.equals(parser.getName(), TagPlist)) {
                parser.next();
            }
            parser.next();
            moveToNextTag(parser);
            o = parseRecursively(parser);
        } catch (Exception e) {
            e.printStackTrace();
            o = null;
        } finally {
            if (close) {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return o;
    }

    /**
     * It is especially to resolve the nest of "dict" and "array".
     * Current node can be determined by the tag.
     * Structure of a "dict" node is following:
     <dict>  
         <key>[key]</key>     
         (tag)                    <- current position
             (text)
         </(tag)>
     </dict> 
     * Structure of a "array" node is following:    
     <array>     -----------------
         (tag)                  |
             (text)             nodeList
         </(tag)>               |
     </array>    -----------------
     * @param parser
     * @return value of the current node, or null if it can't be parsed
     */
    private static Object parseRecursively(XmlPullParser parser) {
        Object value = null;
        try {
            // The parser must already be on a START_TAG. After a value is read, it is left on the
            // next START_TAG or at the end of the document, which is what the dict and array loops
            // depend on.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                return null;
            }
            String tag = parser.getName();
            if (TextUtils.equals(tag, TagDict)) {
                value = parseDict(parser);
            } else if (TextUtils.equals(tag, TagArray)) {
                value = parseArray(parser);
            } else {
                String text = getText(parser, tag);
                if (TextUtils.equals(tag, TagString)) {
                    value = text;
                } else if (TextUtils.equals(tag, TagInteger)) {
                    // Integers are returned as Float, like reals, so callers see a single numeric
                    // type.
                    value = Float.parseFloat(text);
                } else if (TextUtils.equals(tag, TagReal)) {
                    value = Float.parseFloat(text);
                } else if (TextUtils.equals(tag, TagData)) {
                    value = Base64.decode(text, Base64.DEFAULT);
                } else if (TextUtils.equals(tag, TagDate)) {
                    Time time = new Time();
                    value = time;
                    // Colons and hyphens are removed to give the compact form that Time.parse
                    // accepts.
                    time.parse(text.replaceAll("[:-]", ""));
                } else if (TextUtils.equals(tag, TagTrue) || TextUtils.equals(tag, TagFalse)) {
                    // A boolean comes from the tag name itself, because true and false elements
                    // carry no text.
                    value = Boolean.parseBoolean(tag);
                }
            }
            moveToNextTag(parser);
            return value;
        } catch (Exception e) {
            e.printStackTrace();
            // an element that can't be parsed (an empty integer, real, data or date) is skipped
            moveToNextTag(parser);
        }
        return null;
    }

    private static Map<String, Object> parseDict(XmlPullParser parser) throws Exception {
        Map<String, Object> nodeDict = new HashMap<String, Object>();
        // check nest depth: the entries sit one level below the dict
        int depth = parser.getDepth() + 1;
        parser.next();
        if (!moveToNextTag(parser)) {
            return null;
        }
        // When the parser leaves the entries' depth, by moving past the closing dict tag to a
        // shallower start tag or to the end of the document, the loop stops. An empty dict is
        // left at once, on the start tag that follows it.
        while (parser.getDepth() == depth) {
            String key = getText(parser, TagKey);
            Object inner = parseRecursively(parser);
            // An entry is dropped if its key is missing or its value cannot be parsed. Parsing
            // then continues with the next sibling.
            if (key != null && inner != null) {
                nodeDict.put(key, inner);
            }
        }
        return nodeDict;
    }

    private static List<Object> parseArray(XmlPullParser parser) throws Exception {
        List<Object> nodeList = new ArrayList<Object>();
        // check nest depth: the elements sit one level below the array
        int depth = parser.getDepth() + 1;
        parser.next();
        if (!moveToNextTag(parser)) {
            return null;
        }
        // This loop ends in the same way as the dict loop. Elements that parse to null are
        // skipped, so indices can shift relative to the source.
        while (parser.getDepth() == depth) {
            Object inner = parseRecursively(parser);
            if (inner != null) {
                nodeList.add(inner);
            }
        }
        return nodeList;
    }

    private static String getText(XmlPullParser parser, String tag) {
        String text = null;
        try {
            int type = parser.getEventType();
            String cur = parser.getName();
            // If the tag does not match, the method returns without consuming anything, so the
            // caller can try the same position as another kind of node.
            if (!TextUtils.equals(cur, tag) || type != XmlPullParser.START_TAG) {
                // START_TAG is not found?
                return null;
            }
            try {
                // An element without text, such as an empty string tag, yields null here.
                if (parser.next() != XmlPullParser.TEXT) {
                    // text is not found?
                    return null;
                }
                text = parser.getText();
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            }
            type = parser.next();
            // After the end tag, the parser moves on to the next start tag, so the caller can read
            // the following value directly.
            moveToNextTag(parser);
            if (!TextUtils.equals(cur, tag) || type != XmlPullParser.END_TAG) {
                // END_TAG is not found?
                return null;
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text;
    }

    private static boolean moveToNextTag(XmlPullParser parser) {
        int type = 0;
        try {
            type = parser.getEventType();
            // If the parser is already on a START_TAG, it is not moved. The method returns false
            // only when the end of the document is reached.
            while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return type != XmlPullParser.END_DOCUMENT;
    }
}
