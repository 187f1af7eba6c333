// Stand-in for the CloudBase gateway's document database: collections of JSON documents kept in memory.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Documents by collection and {@code _id}. GET lists the documents matching {@code filter} (a JSON
 * object of field: value, or field: {"$eq|$ne|$gt|$gte|$lt|$lte|$in": value}) as {"data":[...]},
 * or counts them as {"total": n} with {@code count=true}; GET of one id gives {"data": doc}.
 * POST adds an array of documents ({"insertedIds": [...]}), PATCH applies $set/$inc/$unset to the
 * matching documents ({"updated": n}), DELETE of one id removes it ({"deleted": 1}).
 */
final class DocumentStore {
  private final Map<String, Map<String, JSONObject>> collections = new HashMap<>();

  synchronized CloudBaseGateway.Reply handle(String method, String collection, String id,
      List<String[]> query, String body) {
    Map<String, JSONObject> docs = collections.computeIfAbsent(collection, c -> new LinkedHashMap<>());
    try {
      JSONObject filter = new JSONObject();
      boolean count = false;
      for (String[] pair : query) {
        if (pair[0].equals("filter")) {
          filter = new JSONObject(pair[1]);
        } else if (pair[0].equals("count")) {
          count = "true".equals(pair[1]);
        }
      }
      if (id != null) {
        if (!docs.containsKey(id)) {
          return CloudBaseGateway.Reply.error(404, "DOCUMENT_NOT_FOUND", "no document " + id);
        }
        if (method.equals("GET")) {
          return new CloudBaseGateway.Reply(200, new JSONObject().put("data", docs.get(id)).toString(), null);
        }
        if (method.equals("DELETE")) {
          docs.remove(id);
          return new CloudBaseGateway.Reply(200, new JSONObject().put("deleted", 1).toString(), null);
        }
      } else if (method.equals("GET")) {
        JSONArray found = new JSONArray();
        for (JSONObject doc : docs.values()) {
          if (matches(doc, filter)) {
            found.put(doc);
          }
        }
        JSONObject reply = count ? new JSONObject().put("total", found.length())
            : new JSONObject().put("data", found);
        return new CloudBaseGateway.Reply(200, reply.toString(), null);
      } else if (method.equals("POST")) {
        JSONArray added = new JSONArray(body);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < added.length(); i++) {
          JSONObject doc = new JSONObject(added.getJSONObject(i).toString());
          if (!doc.has("_id")) {
            doc.put("_id", UUID.randomUUID().toString().replace("-", ""));
          }
          docs.put(doc.getString("_id"), doc);
          ids.put(doc.getString("_id"));
        }
        return new CloudBaseGateway.Reply(201, new JSONObject().put("insertedIds", ids).toString(), null);
      } else if (method.equals("PATCH")) {
        JSONObject update = new JSONObject(body);
        List<JSONObject> matched = new ArrayList<>();
        for (JSONObject doc : docs.values()) {
          if (matches(doc, filter)) {
            matched.add(doc);
          }
        }
        for (JSONObject doc : matched) {
          apply(doc, update);
        }
        return new CloudBaseGateway.Reply(200, new JSONObject().put("updated", matched.size()).toString(), null);
      }
      return CloudBaseGateway.Reply.error(405, "METHOD_NOT_ALLOWED", method + " is not allowed here");
    } catch (JSONException | IllegalArgumentException e) {
      return CloudBaseGateway.Reply.error(400, "INVALID_REQUEST", e.getMessage());
    }
  }

  private static void apply(JSONObject doc, JSONObject update) throws JSONException {
    for (Iterator<String> ops = update.keys(); ops.hasNext(); ) {
      String op = ops.next();
      JSONObject fields = update.getJSONObject(op);
      for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
        String field = keys.next();
        if (op.equals("$set")) {
          doc.put(field, fields.get(field));
        } else if (op.equals("$inc")) {
          doc.put(field, doc.optDouble(field, 0) + fields.getDouble(field));
        } else if (op.equals("$unset")) {
          doc.remove(field);
        } else {
          throw new IllegalArgumentException("unknown update operator " + op);
        }
      }
    }
  }

  private static boolean matches(JSONObject doc, JSONObject filter) throws JSONException {
    for (Iterator<String> keys = filter.keys(); keys.hasNext(); ) {
      String field = keys.next();
      Object want = filter.get(field);
      Object have = doc.opt(field);
      if (!(want instanceof JSONObject && ((JSONObject) want).keys().hasNext()
          && ((JSONObject) want).keys().next().startsWith("$"))) {
        want = new JSONObject().put("$eq", want);
      }
      JSONObject conditions = (JSONObject) want;
      for (Iterator<String> ops = conditions.keys(); ops.hasNext(); ) {
        String op = ops.next();
        Object operand = conditions.get(op);
        int order = compare(have, operand);
        boolean ok;
        switch (op) {
          case "$eq": ok = order == 0; break;
          case "$ne": ok = order != 0; break;
          case "$gt": ok = order > 0 && order != Integer.MAX_VALUE; break;
          case "$gte": ok = order >= 0 && order != Integer.MAX_VALUE; break;
          case "$lt": ok = order < 0; break;
          case "$lte": ok = order <= 0; break;
          case "$in": {
            JSONArray list = (JSONArray) operand;
            ok = false;
            for (int i = 0; i < list.length(); i++) {
              ok |= compare(have, list.get(i)) == 0;
            }
            break;
          }
          default:
            throw new IllegalArgumentException("unknown query operator " + op);
        }
        if (!ok) {
          return false;
        }
      }
    }
    return true;
  }

  /** Numbers by value, strings by text; Integer.MAX_VALUE when the two can't be ordered. */
  private static int compare(Object a, Object b) {
    if (a instanceof Number && b instanceof Number) {
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    if (a instanceof String && b instanceof String) {
      return Integer.signum(((String) a).compareTo((String) b));
    }
    return String.valueOf(a).equals(String.valueOf(b)) ? 0 : Integer.MAX_VALUE;
  }
}
