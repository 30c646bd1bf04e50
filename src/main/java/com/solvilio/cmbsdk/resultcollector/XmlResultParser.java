/*
 * Reads result and SVG XML strings through a pull parser wrapped in a forward-only cursor that
 * tracks element depth. parseResults walks every "result" element and gathers positive id and
 * image_id values into sets, along with the last integer version. parseSvgIds finds the first
 * "svg" element and reads its id if it is the root. It also gathers the integer ids of "g"
 * elements one level below the root. Both methods drop parser and number errors, so bad input
 * returns whatever was gathered before the failure.
 */
package com.solvilio.cmbsdk.resultcollector;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

abstract class XmlResultParser
{
    /**
     * When no result has an integer version, version stays -1 and is then set to 1. In that case,
     * if ids were found but no image ids, the first positive id also becomes the image id. For
     * example, <result id="5"/><result id="7"/> gives resultIds {5,7}, version 1 and imageIds {5}.
     */
    public static ResultInfo parseResults(String resultsElementAsString) {
        XmlCursor xmlCursor;
        int lastId;
        ResultInfo info = new ResultInfo();
        lastId = -1;
        try {
            xmlCursor = new XmlCursor(resultsElementAsString);
            while (xmlCursor.seekElement("result"))
            {
                Integer attr;
                attr = xmlCursor.getIntAttribute("id");
                if (attr != null && attr > 0) {
                    info.resultIds.add(attr);
                    // Only the first positive id is kept, because lastId is positive from then on.
                    if (lastId <= 0)
                        lastId = attr;
                }

                attr = xmlCursor.getIntAttribute("image_id");
                if (attr != null && attr > 0)
                    info.imageIds.add(attr);

                attr = xmlCursor.getIntAttribute("version");
                // Each later version attribute overwrites the one before, so the last integer
                // value wins.
                if (attr != null)
                    info.version = attr;
            }
        } catch (Exception ignored) { }

        if (info.version == -1) {
            info.version = 1;

            // This fallback runs only in the version-1 case, and only when no image_id was read.
            if (info.resultIds.size() > 0 && info.imageIds.size() == 0) {
                info.imageIds.add(lastId);
            }
        }

        return info;
    }

    static SvgInfo parseSvgIds(String input) {
        SvgInfo svgInfo = new SvgInfo();
        int svgId = -1;

        XmlCursor xmlCursor;
        try {
            xmlCursor = new XmlCursor(input);

            if (xmlCursor.seekElement("svg")) {
                // ids that are not integers are skipped; scanning goes on
                if (xmlCursor.depth == 0) {
                    try {
                        svgId = Integer.valueOf(xmlCursor.getAttribute("id"));
                    } catch (Exception ignored) { }
                }
                while (xmlCursor.seekElement("g")) {
                    // Depth 1 is a direct child of the root element, so only top-level groups are
                    // collected.
                    if (xmlCursor.depth == 1) {
                        try {
                            svgInfo.groupIds.add(Integer.valueOf(xmlCursor.getAttribute("id")));
                        } catch (Exception ignored) { }
                    }
                }
            }
        } catch (Exception ignored) { }


        // A missing, non-integer or non-positive id leaves svgId at its default of -1.
        if (svgId > 0)
            svgInfo.svgId = svgId;
        else {
            int groupCount = svgInfo.groupIds.size();
        }

        return svgInfo;
    }

    //region //-- Embedded classes -----------
    static class SvgInfo {
        public int svgId = -1;
        public HashSet groupIds = new HashSet();
    }

    private static class XmlCursor {
        /**
         * A depth of -1 means no event has been consumed yet. The first seekElement then inspects
         * the current event instead of advancing past it.
         */
        int depth = -1;

        private XmlPullParser parser;

        public XmlCursor(String input) throws XmlPullParserException {
            this.parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(input));
        }

        public String getAttribute(String name) {
            return parser.getAttributeValue(null, name);
        }

        /**
         * Returns null when the attribute is absent or not an integer, so callers only need a null
         * check.
         */
        public Integer getIntAttribute(String name) {
            try {
                return Integer.valueOf(getAttribute(name));  // throw exception if not an integer or null
            } catch (Exception ignored) { }
            return null;
        }

        /**
         * Scans forward to the next start tag with the given name, at any depth. On calls after
         * the first, it advances once before scanning so the previous match is not returned again.
         * Returns false at the end of the document, and later calls keep moving from wherever the
         * last call stopped.
         */
        public boolean seekElement(String elementName) throws IOException, XmlPullParserException {
            int eventType;
            if (depth > -1) {
                eventType = parser.next();
            } else
                eventType = parser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                String elementText;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        elementText = parser.getName();
                        // Depth rises before the name check, so a matched root element reports 0
                        // and its children report 1.
                        depth++;

                        if (elementText.equals(elementName))
                            return true;
                        break;

                    case XmlPullParser.END_TAG:
                        depth--;
                        break;

                    case XmlPullParser.TEXT:
                        break;
                }

                eventType = parser.next();
            }

            return false;
        }
    }

    static class ResultInfo {
        public HashSet resultIds;
        public HashSet imageIds;
        public int version = -1;

        public ResultInfo() {
            resultIds = new HashSet();
            imageIds = new HashSet();
        }
    }
    //endregion
}
