/*
 * Callback an InstructEntity can hold; it receives an activity, a type string and the instruction.
 */
package com.qualerix.glass.instruct.entity;

import android.app.Activity;

public interface IInstructReceiver {
    void onInstructReceive(Activity act, String type, InstructEntity instructEntity);
}
