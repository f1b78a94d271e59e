/*
 * Builds and splits dot-separated purchase payloads of the form prefix.category.variation.seqNo,
 * with the prefix fixed per codec instance. parsePayload returns the three fields under the keys
 * category, variation and seqNo.
 */
package com.manager.smart.license.components;

import com.sylalor.commons.inapppurchase.billing.b.PurchaseException;

import java.util.HashMap;
import java.util.Map;

public class DeveloperPayloadCodec {

    private final String prefix;

    public DeveloperPayloadCodec(String prefix) {
        this.prefix = prefix;
    }

    public String formatPayload(String category, String variation,
            String seqNo) {
        return prefix + "." + category + "." + variation + "." + seqNo;
    }

    // Expects "<prefix>.<category>.<variation>.<seqNo>"
    public Map<String, String> parsePayload(String developerPayload)
            throws PurchaseException {

        int pos = 0;
        int len = 0;
        len = prefix.length();
        if (!developerPayload.startsWith(prefix)) {
            throw new PurchaseException(developerPayload);
        }
        // Skips the prefix plus one separator character. Example: with prefix "app" and payload
        // "app.pro.monthly.7", pos becomes 4 and the next dot is at 7, so category is "pro", then
        // variation is "monthly" and seqNo is "7".
        pos += len;
        pos++;

        int dotPos = developerPayload.indexOf('.', pos);
        if (dotPos == -1) {
            throw new PurchaseException(developerPayload);
        }
        String category = developerPayload.substring(pos, dotPos);

        pos = dotPos + 1;
        dotPos = developerPayload.indexOf('.', pos);
        if (dotPos == -1) {
            throw new PurchaseException(developerPayload);
        }
        String variation = developerPayload.substring(pos, dotPos);

        pos = dotPos + 1;
        // Everything after the second dot goes to seqNo, so further dots stay in it and an empty
        // tail gives an empty string.
        String seqNoString = developerPayload.substring(pos);

        HashMap<String, String> res = new HashMap<String, String>();
        res.put("category", category);
        res.put("variation", variation);
        res.put("seqNo", seqNoString);

        return res;
    }
}
