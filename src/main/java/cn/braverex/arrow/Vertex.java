/*
 * Mutable 2D point whose public x and y the arrow classes read and often overwrite in place, so
 * every holder of the same instance sees those writes.
 */
package cn.braverex.arrow;

/**
 * 二维坐标点。
 */
final class Vertex {

    public double x;

    public double y;

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /**
     * 座标原点
     */
    public Vertex() {
        this.x = 0.0D;
        this.y = 0.0D;
    }

    public double getX() {
        return this.x;
    }

    public double getY() {
        return this.y;
    }
}
