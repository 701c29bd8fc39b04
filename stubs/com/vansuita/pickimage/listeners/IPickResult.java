// Stands in for com.vansuita.pickimage's IPickResult: receives the picked picture.
package com.vansuita.pickimage.listeners;

import com.vansuita.pickimage.bean.PickResult;

public interface IPickResult {
    void onPickResult(PickResult r);
}
