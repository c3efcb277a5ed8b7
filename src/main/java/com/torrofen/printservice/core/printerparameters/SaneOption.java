/*
 * Mirrors one option of a SANE device: the native layer describes it through setOptionDescriptor
 * and setConstraint, and the object keeps its type, size, capability bits, current values and
 * allowed constraint values. initOption must run first, since it records the option index that
 * readValue, commitValue and setAuto pass to SaneNative.controlOption. readValue pulls the current
 * bytes into values, SetValue replaces the first value from a string, and commitValue writes all
 * values back as one buffer of size bytes. getAllOptions reads option 0 to learn how many options
 * exist and builds one object for each of the rest.
 */
package com.torrofen.printservice.core.printerparameters;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.core.scan.SaneNative;
import com.torrofen.printservice.core.scan.ScanListener2;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SaneOption implements ScanListener2 {

    /**
     * Current values: one entry per 4-byte word for INT and FIXED options, a single entry for BOOL
     * and STRING.
     */
    List<SaneOptionValue> values = new ArrayList<>();
    /**
     * Allowed values; stays null unless the descriptor reports a constraint set, so the constraint
     * accessors need it created. For RANGE constraints index 0 is read as the maximum and index 1
     * as the minimum.
     */
    List<SaneOptionValue> constraints;
    private int optionIndex;
    private String optionId;
    private String title;
    private String description;
    private byte type;
    private byte unit;
    private int size;
    private int capabilities;
    protected byte constraintType;

    /**
     * When the id maps to a resource in SaneNative.localStrings, the given title is replaced by
     * that localized string; a null id is stored as an empty string.
     */
    public void setOptionDescriptor(String id, String title, String desc, byte type, byte unit, int size, int cap, byte constraint_type, int constraint_set_present) {
        if (id != null) {
            optionId = new String(id);
            Integer resId = SaneNative.localStrings.get(optionId);
            if (resId != null) {
                title = SaneNative.getAppContext().getResources().getString(resId);
            }
        } else {
            optionId = "";
        }
        this.title = new String(title);
        this.description = new String(desc);
        this.type = type;
        this.unit = unit;
        this.size = size;
        capabilities = cap;
        constraintType = constraint_type;
        if (constraint_set_present != 0)
            constraints = new ArrayList<>();
    }

    /**
     * Copies only the bytes a value needs from the native buffer: size+1 for strings (room for the
     * terminating zero), 4 for INT, FIXED and BOOL; any other type yields an empty value. Entries
     * are appended in call order.
     */
    public void setConstraint(int index, byte[] constraint) {
        byte[] value = null;
        int length = 0;

        if (type == SaneNative.SANE_TYPE_STRING) {
            length = size + 1;
        } else if (type == SaneNative.SANE_TYPE_INT || type == SaneNative.SANE_TYPE_FIXED || type == SaneNative.SANE_TYPE_BOOL) {
            length = 4;
        }

        value = new byte[length];
        for (int i = 0; i < length; i++) {
            value[i] = constraint[i];
        }
        constraints.add(new TypedOptionValue(type, value));
    }

    protected static boolean debugFlag = false;

    /**
     * Stores the index before describing, so every later native call made through this object
     * addresses the same option; returns the native status.
     */
    public static int initOption(int devhandle, int index, SaneOption so) {
        so.optionIndex = index;
        return SaneNative.optionDescription(devhandle, index, so);
    }

    public int getValuesCount() {
        return values.size();
    }

    public boolean hasValue() {
        return type == SaneNative.SANE_TYPE_BOOL || type == SaneNative.SANE_TYPE_FIXED || type == SaneNative.SANE_TYPE_INT || type == SaneNative.SANE_TYPE_STRING;
    }

    /**
     * Unlike getValue(), an index past the end throws SaneException; options without a value type
     * give null.
     */
    public SaneOptionValue getValue(int index) throws SaneNative.SaneException {
        if (hasValue()) {
            if (index >= values.size()) {
                throw new SaneNative.SaneException();
            }
            return values.get(index);
        }
        return null;
    }

    @Override
    public SaneOptionValue getValue() {
        if (hasValue() && values.size() > 0)
            return values.get(0);
        else
            return null;
    }


    /**
     * Returns null if option 0 cannot be read or its value does not parse as an integer. Example:
     * a count of 5 yields options 1 to 4, a list of four.
     */
    public static ArrayList<SaneOption> getAllOptions(int device_handle) {
        SaneOption so = new SaneOption();
        initOption(device_handle, 0, so);
        if (so != null && so.readValue(device_handle) == 0) {
            // option 0 holds the total number of options, itself included
            int number;
            try {
                number = Integer.parseInt(so.getValue().getKey());
            } catch (Exception e) {
                return null;
            }
            ArrayList<SaneOption> result = new ArrayList<>(number - 1);
            for (int i = 1; i < number; i++) {
                SaneOption opt = new SaneOption();
                initOption(device_handle, i, opt);
                result.add(opt);
            }
            return result;
        } else {
            return null;
        }
    }

    /**
     * Returns the native status, 0 on success. Returns 1 without a native call for buttons, groups
     * and unknown types. Values read replace any already held.
     */
    public int readValue(int handle) {
        int res = 1;
        byte[] textValue;

        if (type != SaneNative.SANE_TYPE_BUTTON && type != SaneNative.SANE_TYPE_GROUP) {
            switch (type) {
                case SaneNative.SANE_TYPE_BOOL:
                    // A boolean is read as one native word regardless of the declared size.
                    textValue = new byte[SaneNative.wordSize()];
                    break;
                case SaneNative.SANE_TYPE_INT:
                case SaneNative.SANE_TYPE_FIXED:
                case SaneNative.SANE_TYPE_STRING:
                    textValue = new byte[size];
                    for (int i = 0; i < size; i++) {
                        textValue[i] = 0;
                    }
                    break;
                default:
                    return 1;
            }
            res = SaneNative.controlOption(handle, optionIndex, SaneNative.SANE_ACTION_GET_VALUE, textValue);
            if (res == 0) {
                // Old values are cleared only after a successful read, so a failing call leaves
                // them as they were.
                values.clear();
                byte[] vl;
                switch (type) {
                    case SaneNative.SANE_TYPE_BOOL:
                    case SaneNative.SANE_TYPE_STRING:
                        values.add(0, new TypedOptionValue(type, textValue));
                        break;
                    case SaneNative.SANE_TYPE_INT:
                    case SaneNative.SANE_TYPE_FIXED:
                        // split the word array into one value per 4-byte word
                        for (int j = 0; j < size / 4; j++) {
                            // Example: size 8 gives two values, from bytes 0-3 and 4-7.
                            vl = new byte[4];
                            for (int i = 0; i < 4; i++) {
                                vl[i] = textValue[j * 4 + i];
                            }
                            values.add(j, new TypedOptionValue(type, vl));
                        }
                        break;
                }
            }
        }
        return res;
    }

    /**
     * Returns 1 without writing when the option is not soft-selectable; throws SaneException when
     * it is but holds no value.
     */
    public int commitValue(int deviceHandle) throws SaneNative.SaneException {

        if (isSettable()) {
            if (!hasValue() || values.size() == 0) {
                throw new SaneNative.SaneException();
            }
            // The buffer length is the option's size; ByteBuffer.put throws
            // BufferOverflowException if the values' bytes exceed it, and unfilled trailing bytes
            // stay zero.
            ByteBuffer b1 = ByteBuffer.allocate(size);
            for (SaneOptionValue v : values) {
                b1.put(v.toBytes());
            }
            return SaneNative.controlOption(deviceHandle, optionIndex, SaneNative.SANE_ACTION_SET_VALUE, b1.array());
        }
        return 1;
    }

    /**
     * Unlike getValue(), does no checks; values must hold at least one entry.
     */
    public SaneOptionValue getScannerOptionValue() {

        return values.get(0);
    }

    /**
     * Throws unless the option is soft-selectable. For NONE and RANGE the string is parsed into a
     * new value without a bounds check; for word and string lists it must equal the key of an
     * existing constraint, which then becomes the value. Either way values needs an entry at index
     * 0. Returns false when nothing matched or the constraint type is none of these.
     */
    public boolean SetValue(String val) throws UnsupportedEncodingException, SaneNative.SaneException {
        if (!isSettable()) {
            throw new SaneNative.SaneException();
        }
        switch (constraintType) {
            case SaneNative.SANE_CONSTRAINT_NONE:
            case SaneNative.SANE_CONSTRAINT_RANGE:
                values.set(0, new TypedOptionValue(type, val));
                return true;

            case SaneNative.SANE_CONSTRAINT_WORD_LIST:
            case SaneNative.SANE_CONSTRAINT_STRING_LIST:
                for (SaneOptionValue s : constraints) {
                    if (val.equals(s.getKey())) {
                        values.set(0, s);
                        // Size follows the chosen entry's byte length so commitValue allocates a
                        // buffer that matches it.
                        size = values.get(0).toBytes().length;
                        return true;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Asks the backend to choose the value itself; passes no buffer and returns the native status.
     */
    public int setAuto(int deviceHandle) {
        return SaneNative.controlOption(deviceHandle, optionIndex, SaneNative.SANE_ACTION_SET_AUTO, null);
    }

    public boolean isSettable() {
        return (capabilities & SaneNative.SANE_CAP_SOFT_SELECT) != 0;
    }

    /**
     * Active when the inactive bit is clear.
     */
    public boolean isActive() {
        return (capabilities & SaneNative.SANE_CAP_INACTIVE) == 0;
    }

    public boolean isEmulated() {
        return (capabilities & SaneNative.SANE_CAP_EMULATED) != 0;
    }

    public boolean isAutomatic() {
        return (capabilities & SaneNative.SANE_CAP_AUTOMATIC) != 0;
    }

    public boolean isAdvanced() {
        return (capabilities & SaneNative.SANE_CAP_ADVANCED) != 0;
    }

    public String getID() {
        return optionId;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return description;
    }

    public byte getType() {
        return type;
    }

    public byte getUnit() {
        return unit;
    }

    public int getSize() {
        return size;
    }

    public int getCap() {
        return capabilities;
    }

    public byte getConstraint_type() {
        return constraintType;
    }

    public int getConstraintCount() {
        return constraints.size();
    }

    public SaneOptionValue getConstraint(int index) {
        return constraints.get(index);
    }

    /**
     * For RANGE the bound comes from a fixed index; for lists it is the smallest entry under
     * TypedOptionValue's ordering.
     */
    public SaneOptionValue getMinConstraintValue() {
        if (constraintType == SaneNative.SANE_CONSTRAINT_RANGE) {
            return constraints.get(1);
        } else {
            return Collections.min(constraints);
        }
    }

    public SaneOptionValue getMaxConstraintValue() {
        if (constraintType == SaneNative.SANE_CONSTRAINT_RANGE) {
            return constraints.get(0);
        } else {
            return Collections.max(constraints);
        }
    }

    /**
     * Removes the first list entry whose key equals label and returns whether one was removed; a
     * RANGE constraint is never changed.
     */
    public boolean addConstraintException(String label) {
        if (constraintType != SaneNative.SANE_CONSTRAINT_RANGE) {

            for (SaneOptionValue s : constraints) {
                if (s.getKey().equals(label)) {
                    return constraints.remove(s);
                }
            }
        }
        return false;
    }

    public SaneOptionValue getMinPossibleValue() {
        return getMinConstraintValue();
    }

    public SaneOptionValue getMaxPossibleValue() {
        return getMaxConstraintValue();
    }

    @Override
    public String getId() {
        return getID();
    }

    @Override
    public String getName() {
        return getTitle();
    }

    /**
     * Exposes the constraint entries; returns null when constraints was never created, because the
     * exception from the loop is caught.
     */
    @Override
    public List<OptionValue> getValuesList() {
        List<OptionValue> result = null;
        try {
            result = new ArrayList<OptionValue>();
            for (SaneOptionValue c : constraints) {
                result.add(c);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }

        return result;
    }
}
