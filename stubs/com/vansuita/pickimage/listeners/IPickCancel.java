// Stands in for com.vansuita.pickimage's IPickCancel: the picker was closed without a picture.
package com.vansuita.pickimage.listeners;

public interface IPickCancel {
    void onCancelClick();
}
