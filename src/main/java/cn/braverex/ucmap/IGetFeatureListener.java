/*
 * Declares no methods; it only provides a listener type name.
 */
package cn.braverex.ucmap;

public interface IGetFeatureListener {
}
