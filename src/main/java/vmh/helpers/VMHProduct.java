/*
 * Abstract base for a product described by a JSON object, with subclasses supplying reloadAsync.
 * refresh keeps the data, its code and its requirements array. calculateMissing compares each
 * requirement's quantity with appuser_balance, and canPurchase and requestAccess allow access only
 * when nothing is short. deserialize builds a ZenCall from stored JSON, and getArrayDescription
 * turns a requirement array into a readable label.
 */
package vmh.helpers;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;

public abstract class VMHProduct {
    protected JSONObject data;
    protected String code;
    protected String offer;
    protected JSONArray requirements;

    public void refresh(JSONObject data) {
        this.data = data;
        code = data.optString("code");
        requirements = data.optJSONArray("requirements");

        // offer is set only when there is exactly one requirement holding exactly one offer of
        // category post_paid; otherwise it keeps whatever value it had before.
        if (requirements.length() == 1 && requirements.optJSONObject(0).optJSONArray("offers").length() == 1
                && requirements.optJSONObject(0).optJSONArray("offers").optJSONObject(0).optString("category").equals("post_paid"))
            offer = requirements.optJSONObject(0).optJSONArray("offers").optJSONObject(0).optString("code");
    }

    public static VMHProduct deserialize(String values) {
        try {
            JSONObject json = new JSONObject(values);
            if (json.has("number_id"))
                return new ZenCall(json.optInt("number_id"), json);
            // This is thrown inside the try, so it is caught below like a parse error and the
            // method returns null.
            throw new IllegalArgumentException("neither number or category found !");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public JSONArray calculateMissing() {
        JSONArray result = new JSONArray();
        try {
            // A single post_paid offer needs nothing more, so an empty list is returned.
            if (requirements.length() == 1 && requirements.getJSONObject(0).getJSONArray("offers").length() == 1 && requirements.getJSONObject(0).getJSONArray("offers").getJSONObject(0).getString("category").equals("post_paid"))
                return result;

            for (int i = 0; i < requirements.length(); ++i) {
                JSONObject requirement = requirements.getJSONObject(i);
                if (requirement.getInt("quantity") > requirement.getInt("appuser_balance")) {
                    // balance is written into the requirement object itself, so it also shows in
                    // requirements. A quantity of 3 with appuser_balance 1 gives balance 2.
                    requirement.put("balance", requirement.getInt("quantity") - requirement.getInt("appuser_balance"));
                    result.put(requirement);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Null, unlike an empty array, signals a read failure, which canPurchase reports with
            // an alert.
            return null;
        }
        return result;
    }

    public boolean canPurchase(VMHFragment main) {
        JSONArray missing = calculateMissing();
        if (missing == null) {
            AG2RAlert.alert(main.getActivity(), "Accès au service temporairement inaccessible!");
            return false;
        } else
            return missing.length() == 0;
    }

    public boolean requestAccess(final VMHFragment main) {
        if (!canPurchase(main))
            return false;
        return true;
    }

    public JSONObject getData() {
        return data;
    }

    public String getCode() {
        return code;
    }

    public abstract JSONObject reloadAsync();

    public JSONArray getRequirements() {
        return requirements;
    }

    public static String getArrayDescription(JSONArray array, boolean quantite) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < array.length(); ++i) {
            JSONObject requirement = array.optJSONObject(i);
            // With quantite set, each item uses its quantity and zero counts are skipped;
            // otherwise it uses the balance set by calculateMissing and keeps every item. Counts
            // above 1 add an s, so 2 of label ticket and 1 of pass give 2 tickets & 1 pass.
            int count = requirement.optInt(quantite ? "quantity" : "balance");
            if (!quantite || count != 0)
                items.add(count + " " + requirement.optString("label") + (count > 1 ? "s" : ""));
        }
        // An empty array, or one with only zero quantities, is described as free (Gratuit).
        if (quantite && items.size() == 0)
            return "Gratuit";
        return TextUtils.join(" & ", items);
    }

}
