package cn.braverex.gridgis.shapefile;
import android.database.sqlite.SQLiteDatabase;
import cn.braverex.gridgis.geodatabase.Feature;
import cn.braverex.gridgis.geodatabase.FeatureClass;
import cn.braverex.gridgis.geodatabase.IFeature;
import cn.braverex.gridgis.geometry.IEnvelope;
import cn.braverex.gridgis.util.Converter;
import cn.braverex.gridgis.util.Queue;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

final class ShapeCache {
	
	private static ShapeCache secondaryInstance;
	
	int linkId;
	
	SQLiteDatabase database;
	
	Hashtable layers;
	
	private Vector layers2 = new Vector();
	
	private Queue pendingQueue;
	
	boolean autoRelink = true;
	
	class LayerInfo {
	    byte geometryType;
	    byte dataType;
	    IEnvelope extent;
	    FeatureQuadTree index;
	    String name;
	    String alias;
	    String aliasB;
	    String aliasE;
	    String aliasF;
	    String labelField;
	    String labelColumn;
	    String[] fieldNames;
	    String charset = "GBK";
	    String prefix;
	    String nameField;
	    String name2Field;
	    Vector nodes;
	    Vector features = new Vector();
	    boolean dirty = false;
	    boolean dirty2 = false;
	    boolean loaded;
	    boolean visible;
	    String idxName;
	    String tableName;
	    FeatureClass featureClass;
	}
	
	final class IndexedLayerInfo extends LayerInfo {
		String dbfPath;
		FieldSchema header;
		int fieldCount;
		int rowCount;
		Vector rows;
		int currentIndex = -1;
		boolean enabled = true;
		Hashtable cache = new Hashtable();
		long timestamp;
	}
	
	final class RecordBounds {
	    double[] bounds = new double[4];
	    int id;
	}
	
	/**
	 * Undo and redo history for feature edits. Each stack entry is a Vector of FeatureChange that
	 * forms one group. In each LinkedList the newest group is at the end and the oldest at the
	 * front, which is where trimming happens. Edits go through ShapeCache.getInstance(linkId),
	 * using the enclosing cache's linkId.
	 */
	final class FeatureIndexHelper {
	    private int maxDepth;
	    LinkedList undoStack;
	    private LinkedList redoStack;
	    private Vector pendingEdits;
	    private boolean grouping;
	    private IUndoRedoListener undoListener;
	    private IUndoRedoListener redoListener;
	    
	    FeatureIndexHelper() {
	        undoListener = null;
	        redoListener = null;
	        // With the default depth of 1, only the latest group can be undone or redone.
	        maxDepth = 1;
	        grouping = false;
	        undoStack = new LinkedList();
	        redoStack = new LinkedList();
	        pendingEdits = new Vector();
	    }
	    
	    void setListeners(IUndoRedoListener undoListener,
	            IUndoRedoListener redoListener) {
	        this.undoListener = undoListener;
	        this.redoListener = redoListener;
	    }
	    
	    /**
	     * Layout: the group count, then for each group its change count followed by each change's
	     * toBytes(), starting with the oldest undo group. Returns null both for an empty undo
	     * stack and on IOException. The redo stack is not written.
	     */
	    byte[] serialize() {
	        if (undoStack.size() == 0) {
	            return null;
	        }
	        try {
	            ByteArrayOutputStream stream = new ByteArrayOutputStream();
	            stream.write(Converter.intToBytes(undoStack.size()));
	            for (Iterator i = undoStack.iterator(); i.hasNext();) {
	                Vector items = (Vector) i.next();
	                int size = items.size();
	                stream.write(Converter.intToBytes(size));
	                for (int j = 0; j < size; j++) {
	                    FeatureChange change = (FeatureChange) items
	                            .get(j);
	                    stream.write(change.toBytes());
	                }
	            }
	            return stream.toByteArray();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        return null;
	    }
	    
	    /**
	     * Reads the serialize() layout into the redo stack without clearing it or checking
	     * maxDepth. addFirst reverses the order, so groups A, B, C end up as C, B, A and the first
	     * redo() reapplies A, the oldest. data must not be null and must hold at least the 4-byte
	     * count.
	     */
	    void deserialize(byte[] data) {
	        int k = 0;
	        int size = Converter.bytesToIntLittleEndian(data, k);
	        k += 4;
	        for (int i = 0; i < size; i++) {
	            int size2 = Converter.bytesToIntLittleEndian(data, k);
	            k += 4;
	            Vector items = new Vector(size2);
	            for (int j = 0; j < size2; j++) {
	                FeatureChange change = new FeatureChange(0, null,
	                        null, null);
	                // fromBytes fills in the change and returns how many bytes it consumed, which
	                // advances the offset.
	                k += change.fromBytes(data, k);
	                items.addElement(change);
	            }
	            redoStack.addFirst(items);
	        }
	    }
	    
	    /**
	     * Changing the depth discards all history, so existing groups never exceed a smaller new
	     * limit.
	     */
	    void setMaxDepth(int value) {
	        maxDepth = value;
	        undoStack.clear();
	        redoStack.clear();
	    }
	    
	    boolean canUndo() {
	        if (undoStack.isEmpty()) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	    
	    boolean canRedo() {
	        if (redoStack.isEmpty()) {
	            return false;
	        } else {
	            return true;
	        }
	    }
	    
	    /**
	     * Reverts the newest group of changes; returns how many of them succeeded.
	     */
	    int undo() {
	        if (!canUndo()) {
	            // Returns 0 when empty, while redo() returns -1, so callers can tell the two
	            // apart.
	            return 0;
	        }
	        Vector items = ((Vector) undoStack.getLast());
	        int size = items.size();
	        for (int i = 0; i < items.size(); i++) {
	            FeatureChange change = ((FeatureChange) items.get(i));
	            // layerId holds the kind of change: 0 added, 1 deleted, 2 to 4 updates with
	            // different flags for applyFeatureUpdate. The returned count includes only changes
	            // whose cache call returned non-null.
	            switch (change.layerId) {
	            case 0: {
	                // an added feature is removed again
	                IFeature deleted = ShapeCache
	                        .getInstance(linkId).removeFeature(
	                                change.layerName,
	                                change.newFeature);
	                // The listener is told of the change even when the removal returned null.
	                if (undoListener != null) {
	                    undoListener.onDeleteFeature(
	                            change.layerName,
	                            change.newFeature);
	                }
	                if (deleted == null) {
	                    size--;
	                }
	            }
	                break;
	            case 1:
	                // a deleted feature is inserted again
	            {
	                IFeature inserted = ShapeCache
	                        .getInstance(linkId).insertFeatureCopy(
	                                change.layerName,
	                                change.oldFeature);
	                if (undoListener != null) {
	                    undoListener.onAddFeature(change.layerName,
	                            change.oldFeature);
	                }
	                if (inserted != null) {
	                    IFeature old = change.oldFeature;
	                    // the re-inserted feature gets a new oid; update the references to it
	                    for (Iterator j = undoStack.iterator(); j
	                            .hasNext();) {
	                        Vector newer = (Vector) j.next();
	                        int count = newer.size();
	                        for (int k = 0; k < count; k++) {
	                            FeatureChange previous = (FeatureChange) newer
	                                    .get(k);
	                            if (previous.layerId != 1
	                                    && previous.layerName
	                                    .equalsIgnoreCase(change.layerName)) {
	                                if (previous.layerId != 0) {
	                                    if (previous.oldFeature != null
	                                            && previous.oldFeature
	                                            .getOid() == old
	                                            .getOid()) {
	                                        ((Feature) previous.oldFeature)
	                                                .setOid(inserted
	                                                        .getOid());
	                                    }
	                                }
	                                if (previous.newFeature != null
	                                        && previous.newFeature
	                                        .getOid() == old
	                                        .getOid()) {
	                                    ((Feature) previous.newFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                            }
	                        }
	                    }
	                    ((Feature) change.oldFeature).setOid(inserted
	                            .getOid());
	                } else {
	                    size--;
	                }
	            }
	                break;
	            case 2: {
	                // A clone is handed to the cache and the listener, so the object stored in the
	                // change record is not the one passed on.
	                IFeature old = change.oldFeature.clone(true,
	                        true);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.newFeature, old, true,
	                                true);
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, old,
	                            true, true);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 3: {
	                IFeature old = change.oldFeature.clone(true,
	                        false);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.newFeature, old, true,
	                                false);
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, old,
	                            true, false);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 4:
	                if (ShapeCache.getInstance(linkId).applyFeatureUpdate(
	                        change.layerName, change.newFeature,
	                        change.oldFeature, false, true) == null) {
	                    size--;
	                }
	                if (undoListener != null) {
	                    undoListener.onUpdateFeature(
	                            change.layerName,
	                            change.newFeature, change.oldFeature,
	                            false, true);
	                }
	                break;
	            default:
	                break;
	            }
	        }
	        // Trims only when the size equals maxDepth exactly. dropOldest frees the oldest group
	        // before the new one is appended.
	        if (maxDepth == redoStack.size()) {
	            dropOldest(redoStack);
	        }
	        redoStack.addLast(items);
	        // removeLast comes after the loop, so the oid remapping above still sees this group on
	        // undoStack.
	        undoStack.removeLast();
	        return size;
	    }
	    
	    int getRedoCount() {
	        return redoStack.size();
	    }
	    
	    /**
	     * Reapplies the newest undone group of changes; returns how many of them succeeded.
	     */
	    int redo() {
	        if (!canRedo()) {
	            return -1;
	        }
	        Vector items = ((Vector) redoStack.getLast());
	        int size = items.size();
	        for (int i = 0; i < items.size(); i++) {
	            FeatureChange change = ((FeatureChange) items.get(i));
	            switch (change.layerId) {
	            case 0: {
	                // the added feature is inserted again
	                IFeature inserted = ShapeCache.getInstance(linkId)
	                        .insertFeatureCopy(change.layerName,
	                                change.newFeature);
	                if (redoListener != null) {
	                    redoListener.onAddFeature(change.layerName,
	                            change.newFeature);
	                }
	                if (inserted != null) {
	                    // the re-inserted feature gets a new oid; update the references to it
	                    for (Iterator j = redoStack.iterator(); j
	                            .hasNext();) {
	                        Vector newer = (Vector) j.next();
	                        int count = newer.size();
	                        for (int k = 0; k < count; k++) {
	                            FeatureChange previous = (FeatureChange) newer
	                                    .get(k);
	                            if (previous.layerId != 0
	                                    && previous.layerName
	                                    .equalsIgnoreCase(change.layerName)) {
	                                if (previous.oldFeature != null
	                                        && previous.oldFeature
	                                        .getOid() == change.newFeature
	                                        .getOid()) {
	                                    ((Feature) previous.oldFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                                if (previous.newFeature != null
	                                        && previous.newFeature
	                                        .getOid() == change.newFeature
	                                        .getOid()) {
	                                    ((Feature) previous.newFeature)
	                                            .setOid(inserted
	                                                    .getOid());
	                                }
	                            }
	                        }
	                    }
	                    ((Feature) change.newFeature)
	                            .setOid(inserted.getOid());
	                } else {
	                    size--;
	                }
	            }
	                break;
	            case 1:
	                // the deleted feature is removed again
	            {
	                IFeature deleted = ShapeCache
	                        .getInstance(linkId).removeFeature(
	                                change.layerName,
	                                change.oldFeature);
	                if (redoListener != null) {
	                    redoListener.onDeleteFeature(
	                            change.layerName,
	                            change.oldFeature);
	                }
	                if (deleted == null) {
	                    size--;
	                }
	            }
	                break;
	            case 2: {
	                // Roles are swapped relative to undo: the clone is of newFeature, and
	                // oldFeature is passed where undo passes newFeature.
	                IFeature old = change.newFeature.clone(true,
	                        true);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.oldFeature, old, true,
	                                true);
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, old,
	                            true, true);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 3: {
	                IFeature old = change.newFeature.clone(true,
	                        false);
	                IFeature updated = ShapeCache
	                        .getInstance(linkId).applyFeatureUpdate(
	                                change.layerName,
	                                change.oldFeature, old, true,
	                                false);
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, old,
	                            true, false);
	                }
	                if (updated == null) {
	                    size--;
	                }
	            }
	                break;
	            case 4:
	                if (ShapeCache.getInstance(linkId).applyFeatureUpdate(
	                        change.layerName, change.oldFeature,
	                        change.newFeature, false, true) == null) {
	                    size--;
	                }
	                if (redoListener != null) {
	                    redoListener.onUpdateFeature(
	                            change.layerName,
	                            change.oldFeature, change.newFeature,
	                            false, true);
	                }
	                break;
	            default:
	                break;
	            }
	        }
	        // Same trimming rule as in undo, applied to undoStack before the group moves back onto
	        // it.
	        if (maxDepth == undoStack.size()) {
	            dropOldest(undoStack);
	        }
	        undoStack.addLast(items);
	        redoStack.removeLast();
	        return size;
	    }
	    
	    /**
	     * Unlike dropOldest, this leaves the features inside the discarded changes in place.
	     */
	    void clear2() {
	        undoStack.clear();
	        redoStack.clear();
	    }
	    
	    void addChange(int layerId, String layerName,
	            IFeature oldFeature, IFeature newFeature) {
	        if (canRedo()) { // 当加入新的修改后，原有得重做不可用
	            int count = redoStack.size();
	            // dropOldest is used instead of clear(), so each discarded change also lets go of
	            // its features.
	            for (int i = 0; i < count; i++) {
	                dropOldest(redoStack);
	            }
	        }
	        // Outside a group, each change becomes its own single-entry group at once. endGroup
	        // also trims undoStack to maxDepth.
	        if (!grouping) {
	            pendingEdits.clear();
	            pendingEdits.add(new FeatureChange(layerId,
	                    layerName, oldFeature, newFeature));
	            endGroup();
	            return;
	        }
	        pendingEdits
	                .add(new FeatureChange(layerId, layerName,
	                        oldFeature, newFeature));
	    }
	    
	    /**
	     * Changes added until endGroup() are undone and redone together. Starting a group drops
	     * any pending changes not yet committed.
	     */
	    void beginGroup() {
	        grouping = true;
	        pendingEdits.clear();
	    }
	    
	    void endGroup() {
	        grouping = false;
	        if (maxDepth == undoStack.size()) {
	            dropOldest(undoStack);
	        }
	        // A copy is pushed because pendingEdits is reused and cleared for the next group. An
	        // endGroup() with no changes still pushes an empty group, which takes a depth slot and
	        // undoes to 0.
	        undoStack.add(new Vector(pendingEdits));
	    }

	    /**
	     * Nulls both features of every change in the front group before removing it, so those
	     * change objects stop holding features. Does nothing on an empty stack.
	     */
	    private static void dropOldest(LinkedList stack) {
	        if (stack.isEmpty()) {
	            return;
	        }
	        Vector items = (Vector) stack.getFirst();
	        int size = items.size();
	        for (int i = 0; i < size; i++) {
	            FeatureChange feature = (FeatureChange) items.get(i);
	            feature.oldFeature = null;
	            feature.newFeature = null;
	        }
	        stack.removeFirst();
	    }
	}
}
