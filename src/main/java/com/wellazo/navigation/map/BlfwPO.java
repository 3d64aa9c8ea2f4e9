package com.wellazo.navigation.map;

/**
 * 道路点范围
 */
public class BlfwPO {
}
