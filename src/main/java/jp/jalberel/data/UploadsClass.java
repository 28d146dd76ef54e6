/*
 * Collects upload row maps by integer id and exposes lookup, count and the entries for iteration.
 */
package jp.jalberel.data;

import java.util.HashMap;
import java.util.Set;

public class UploadsClass implements  java.io.Serializable{
    private static final long serialVersionUID = 8898354381521823801L;

    HashMap<Integer, HashMap> upload = new HashMap<Integer, HashMap>();
    HashMap<String, String> nodeItem = new HashMap<String, String>();

    public UploadsClass() {

    }

    public void setUpload(int id, HashMap<String, String> hashmap) {
        upload.put(id, hashmap);
    }

    /**
     * An id with no row leaves nodeItem null, so this lookup throws NullPointerException.
     */
    @SuppressWarnings("rawtypes")
    public String getUpload(int id, String index){
        nodeItem = upload.get(id);
        return nodeItem.get(index);
    }

    public int size() {
        return upload.size();
    }

    /**
     * Returns the backing map's own entry view, so changes to it affect the stored uploads.
     */
    public Set<?> entrySet() {
        return upload.entrySet();
    }
}
