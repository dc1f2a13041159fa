/*
 * Keeps a field collection made of a fixed mandatory part plus fields added later, and answers
 * lookups from the combined set. The constructor normalizes the mandatory fields into a shared or
 * unmodifiable collection and seeds the combined set with them. addField then appends only fields
 * the combined set lacks, recording them in the supplementary set too. clear drops the
 * supplementary fields and rebuilds the combined set from the mandatory ones. asUnmodifiable locks
 * both editable sets in place, and edits and locking synchronize on this instance.
 */
package edu.ixlaza.pmglab.ccf.field;

import edu.ixlaza.pmglab.ccf.type.IFieldType;

/**
 * 混合了{@link FieldGroupMetas}中强制必须输出的字段{@link FieldGroupMeta}和可选字段{@link FieldGroupMeta}的集合
 */
final public class HybridFieldGroupMetas implements IEditableFieldCollection {
    /**
     * 标准化后的强制必须写入存储结构中的字段集合
     */
    final private IFieldCollection mandatory;

    /**
     * 可选写入存储结构中的字段组集合
     */
    final private FieldGroupMetas supplementary;

    /**
     * 总的字段集合，包括强制必须字段和可选字段
     */
    final private FieldGroupMetas complete;

    public HybridFieldGroupMetas() {
        this.supplementary = new FieldGroupMetas();
        this.mandatory = IFieldCollection.EMPTY;
        // With no mandatory fields the combined and supplementary sets are one object; addField
        // checks this identity so a field is not added twice.
        this.complete = supplementary;
    }

    public HybridFieldGroupMetas(IFieldCollection mandatory) {
        this.supplementary = new FieldGroupMetas();

        // A null or empty argument is treated like the no-argument constructor.
        if (mandatory == null || mandatory.numOfFields() == 0) {
            this.mandatory = IFieldCollection.EMPTY;
            this.complete = supplementary;
        } else {
            // An unmodifiable instance of one of these known collection types is shared as is.
            // Anything else is replaced by its single field, or by a new FieldGroupMetas built
            // from it and made unmodifiable.
            if (!mandatory.isModifiable()
                    && (mandatory instanceof FieldMeta
                    || mandatory instanceof FieldGroupMeta
                    || mandatory instanceof FieldGroupMetas
                    || mandatory instanceof HybridFieldGroupMetas)) {
                this.mandatory = mandatory;
            } else {
                if (mandatory.numOfFields() == 1) {
                    this.mandatory = mandatory.getField(0);
                } else {
                    this.mandatory = new FieldGroupMetas(mandatory).asUnmodifiable();
                }
            }

            // complete starts as a separate collection holding the mandatory fields, so
            // supplementary never receives them.
            this.complete = new FieldGroupMetas(this.mandatory);
        }
    }

    @Override
    public HybridFieldGroupMetas addField(FieldMeta field) {
        synchronized (this) {
            if (!isModifiable()) {
                throw new IllegalStateException("This object is immutable");
            }

            // Fields already present, mandatory or added before, are ignored. Example: with
            // mandatory {a, b}, adding b changes nothing, while adding c gives complete {a, b, c}
            // and supplementary {c}.
            if (!complete.containsField(field)) {
                complete.addField(field);

                if (this.complete != this.supplementary) {
                    supplementary.addField(field);
                }
            }
        }

        return this;
    }

    @Override
    public HybridFieldGroupMetas addField(String name, IFieldType type) {
        // Goes through the interface default, which builds a FieldMeta and calls
        // addField(FieldMeta), so the synchronized duplicate check applies; the override only
        // narrows the return type.
        IEditableFieldCollection.super.addField(name, type);
        return this;
    }

    @Override
    public HybridFieldGroupMetas addField(String group, String name, IFieldType type) {
        IEditableFieldCollection.super.addField(group, name, type);
        return this;
    }

    @Override
    public HybridFieldGroupMetas addFields(FieldMeta... fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public HybridFieldGroupMetas addFields(Iterable<FieldMeta> fields) {
        IEditableFieldCollection.super.addFields(fields);
        return this;
    }

    @Override
    public HybridFieldGroupMetas clear() {
        synchronized (this) {
            if (!isModifiable()) {
                throw new IllegalStateException("This object is immutable");
            }

            // When nothing was added, complete already holds just the mandatory fields, so the
            // whole step is skipped.
            if (supplementary.numOfFields() > 0) {
                supplementary.clear();
                complete.clear();

                // 识别到必须写入标准存储结构中的字段, 执行补全操作
                if (mandatory.numOfFields() > 0) {
                    complete.addFields(mandatory);
                }
            }
        }

        return this;
    }

    @Override
    public HybridFieldGroupMetas clone() {
        // The copy starts from the same normalized mandatory set. Re-adding every field of this
        // then skips the mandatory ones through the containment check in addField, leaving the
        // copy with the same supplementary fields.
        HybridFieldGroupMetas clones = new HybridFieldGroupMetas(this.mandatory);
        for (FieldMeta field : this) {
            clones.addField(field);
        }

        return clones;
    }

    @Override
    public String toString() {
        return this.complete.toString();
    }

    @Override
    public IFieldCollection getAllFields() {
        return this.complete;
    }

    @Override
    public Iterable<String> getAllFieldGroupNames() {
        return this.complete.getAllFieldGroupNames();
    }

    @Override
    public boolean containsFieldGroup(String group) {
        return this.complete.containsFieldGroup(group);
    }

    @Override
    public FieldMeta getField(int index) {
        return this.complete.getField(index);
    }

    @Override
    public FieldGroupMeta getFieldGroup(String group) {
        return this.complete.getFieldGroup(group);
    }

    @Override
    public int numOfFields() {
        return this.complete.numOfFields();
    }

    @Override
    public int numOfFieldGroups() {
        return this.complete.numOfFieldGroups();
    }

    @Override
    public int indexOfField(String name) {
        return this.complete.indexOfField(name);
    }

    @Override
    public int indexOfField(String group, String name) {
        return this.complete.indexOfField(group, name);
    }

    @Override
    public int indexOfField(FieldMeta field) {
        return this.complete.indexOfField(field);
    }

    @Override
    public boolean isModifiable() {
        // Modifiability follows complete, which asUnmodifiable locks together with supplementary.
        return this.complete.isModifiable();
    }

    @Override
    public IFieldCollection asUnmodifiable() {
        // Double-checked: the unlocked test avoids synchronizing once locked, and the second test
        // inside the lock keeps two threads from both locking. The sets are locked in place, their
        // return values are discarded, and every path returns this.
        if (this.complete.isModifiable()) {
            synchronized (this) {
                if (this.complete.isModifiable()) {
                    // 执行锁定
                    this.complete.asUnmodifiable();
                    this.supplementary.asUnmodifiable();

                    return this;
                }
            }

            return this;
        } else {
            return this;
        }
    }

    /**
     * Returns IFieldCollection.EMPTY when built without mandatory fields, otherwise the normalized
     * collection, which may be a single FieldMeta.
     */
    public IFieldCollection getAllMandatoryFields() {
        return mandatory;
    }

    public IFieldCollection getAllSupplementaryFields() {
        // Holds only fields added after construction that were not already present.
        return supplementary;
    }
}
