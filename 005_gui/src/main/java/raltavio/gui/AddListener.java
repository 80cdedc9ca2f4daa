/*
 * Callback notified with the item after an add operation is performed.
 */
package raltavio.gui;

public interface AddListener<T> {

    void addPerformed(T item);

}
