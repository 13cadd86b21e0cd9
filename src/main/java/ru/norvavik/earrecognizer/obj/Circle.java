/*
 * Holds a circle as an OpenCV center point plus a radius; both are set once in the constructor and
 * only read afterward.
 */
package ru.norvavik.earrecognizer.obj;

import org.opencv.core.Point;

//структура данных, хранящая параметры окружности
public class Circle {

    private Point center; //центр
    private double radius; //радиус


    /**
     * The Point reference is stored without copying, so changes to that Point also move this
     * circle's center.
     */
    public Circle(Point center, double raduis) {
        this.center = center;
        this.radius = raduis;
    }

    public Point getCenter() {
        return center;
    }

    public double radius() {
        return radius;
    }
}
