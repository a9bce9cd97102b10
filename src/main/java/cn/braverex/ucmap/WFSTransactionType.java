/*
 * Lists the three WFS transaction kinds: insert, update, delete.
 */
package cn.braverex.ucmap;

public enum WFSTransactionType {
	Insert, Update, Delete
}
