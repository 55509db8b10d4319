/*
 * Saved payment details kept in a free-form data map whose nested "card", "bank", "user", "paypal"
 * and "debtor" entries may be plain HashMaps or Gson's LinkedTreeMaps, so most getters branch on
 * both types before reading keys. getType names the kind of entry, and the display getters build a
 * brand, a masked number, an expiry date or a holder name from it. The map's "status" entry is
 * separate from the status field.
 */
package com.peldafen.passenger.data.models;

import com.google.gson.internal.LinkedTreeMap;
import com.peldafen.passenger.data.Utils;
import com.peldafen.passenger.data.managers.Backend;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;

public class PaymentData extends Model {
    /**
     * Starts empty; the getters all read it directly, so setData must not be given null.
     */
    private HashMap<String, Object> data = new HashMap<>();
    private String paymentMethodId;
    private String status;
    private String userId;

    /**
     * Prefers the "brand" entry; for a bank entry, returns its "logo" and falls back to
     * "bankName". A bank value of any other type gives null.
     */
    public String getBrand() {
        if (!Utils.isNull(data.get("brand"))) {
            return (String) data.get("brand");
        } else if (!Utils.isNull(data.get("bank"))) {
            if (data.get("bank") instanceof HashMap) {
                if (!Utils.isNull(((HashMap)data.get("bank")).get("logo"))) {
                    return (String) ((HashMap)data.get("bank")).get("logo");
                } else {
                    return (String) ((HashMap)data.get("bank")).get("bankName");
                }
            } else if (data.get("bank") instanceof LinkedTreeMap) {
                if (!Utils.isNull(((LinkedTreeMap)data.get("bank")).get("logo"))) {
                    return (String) ((LinkedTreeMap)data.get("bank")).get("logo");
                } else {
                    return (String) ((LinkedTreeMap)data.get("bank")).get("bankName");
                }
            }
        }
        return null;
    }

    public String getCardNumber() {
        // The LinkedTreeMap branch is tested first; whichever branch matches, a card entry wins
        // over a bank entry.
        if (data.get("card") instanceof LinkedTreeMap || data.get("bank") instanceof LinkedTreeMap) {
            if (data.get("card") != null) {
                // Prints the card's stored number after three masked groups: number "4242" gives
                // "**** **** **** 4242".
                return String.format("**** **** **** %s", (String) ((LinkedTreeMap)data.get("card")).get("number"));
            } else if (data.get("bank") != null)  {
                if (((LinkedTreeMap)data.get("bank")).get("iban") != null) {
                    // Each word character with at least four more after it becomes "*", keeping
                    // the last four: "DE12345678" gives "******5678".
                    return ((String)((LinkedTreeMap)data.get("bank")).get("iban")).replaceAll(
                            "\\w(?=\\w{4})",
                            "*"
                    );
                } else {
                    return null;
                }
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null) {
                return String.format("**** **** **** %s", (String) ((HashMap)data.get("card")).get("number"));
            } else if (data.get("bank") != null)  {
                if (((HashMap)data.get("bank")).get("iban") != null) {
                    return ((String)((HashMap)data.get("bank")).get("iban")).replaceAll(
                            "\\w(?=\\w{4})",
                            "*"
                    );
                } else {
                    return null;
                }
            }
        }
        return null;
    }

    public HashMap<String, Object> getData() {
        return data;
    }

    public String getExpireDate() {
        // Joins month and year with a slash, e.g. "03" and "27" give "03/27". The LinkedTreeMap
        // branch calls toString on both values, so both keys must be present there.
        if (data.get("card") instanceof LinkedTreeMap) {
            if (data.get("card") != null) {
                return String.format(
                        "%s/%s",
                        ((LinkedTreeMap)data.get("card")).get("expiryMonth").toString(),
                        ((LinkedTreeMap)data.get("card")).get("expiryYear").toString()
                );
            } else {
                return null;
            }
        } else if (data.get("card") instanceof HashMap) {
            if (data.get("card") != null) {
                return String.format(
                        "%s/%s",
                        ((HashMap) data.get("card")).get("expiryMonth"),
                        ((HashMap) data.get("card")).get("expiryYear")
                );
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public String getHolderName() {
        // Card holderName comes first; for a bank, ownerName, else the user entry's first and last
        // names joined by a space. PayPal and debtor entries are only consulted when neither card
        // nor bank is a map.
        if (data.get("card") instanceof LinkedTreeMap || data.get("bank") instanceof LinkedTreeMap) {
            if (data.get("card") != null) {
                return (String) ((LinkedTreeMap) data.get("card")).get("holderName");
            } else if (data.get("bank") != null) {
                if (!Utils.isNull(((LinkedTreeMap) data.get("bank")).get("ownerName"))) {
                    return (String) ((LinkedTreeMap) data.get("bank")).get("ownerName");
                } else if (!Utils.isNull(data.get("user"))) {
                    return String.format(
                            "%s %s",
                            (String) ((LinkedTreeMap)data.get("user")).get("first_name"),
                            (String) ((LinkedTreeMap)data.get("user")).get("last_name")
                    );
                } else {
                    return null;
                }
            }
        } else if (data.get("card") instanceof HashMap || data.get("bank") instanceof HashMap) {
            if (data.get("card") != null) {
                return (String) ((HashMap) data.get("card")).get("holderName");
            } else if (data.get("bank") != null) {
                if (!Utils.isNull(((HashMap) data.get("bank")).get("ownerName"))) {
                    return (String) ((HashMap) data.get("bank")).get("ownerName");
                } else if (!Utils.isNull(data.get("user"))) {
                    return String.format(
                            "%s %s",
                            ((HashMap)data.get("user")).get("first_name"),
                            ((HashMap)data.get("user")).get("last_name")
                    );
                } else {
                    return null;
                }
            }
        } else if (!Utils.isNull(data.get("paypal"))) {
            // Paypal and debtor entries are read as a Map, which both HashMap and LinkedTreeMap are.
            return (String) ((Map) data.get("paypal")).get("paypalEmail");
        } else if (!Utils.isNull(data.get("debtor"))) {
            return (String) ((Map) data.get("debtor")).get("holderName");
        }
        return null;
    }

    public String getLabel() {
        return (String) data.get("label");
    }

    /**
     * Reads the "status" entry of the data map, not the status field.
     */
    public String getOnAccountStatus() {
        if (!Utils.isNull(data.get("status"))) {
            return (String) data.get("status");
        }
        return null;
    }

    public String getPaymentMethodId() {
        return paymentMethodId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Checks in a fixed order, so data holding both card and bank reports "card"; a "status" entry
     * means "account", and a debtor-only entry gives null.
     */
    public String getType() {
        if (!Utils.isNull(data.get("card"))) return "card";
        if (!Utils.isNull(data.get("bank"))) return "bank";
        if (!Utils.isNull(data.get("status"))) return "account";
        if (!Utils.isNull(data.get("paypal"))) return "paypal";
        return null;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Creates or updates the record under "paymentData": patch when an id is given, post
     * otherwise.
     */
    @Override
    public void save(Callback callback, String id) {
        if (id != null) {
            Backend.getDefault().patch("paymentData", this, id, callback);
        } else {
            Backend.getDefault().post("paymentData", this, callback);
        }
    }

    public void setData(HashMap<String, Object> data) {
        this.data = data;
    }

    public void setPaymentMethodId(String paymentMethodId) {
        this.paymentMethodId = paymentMethodId;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
