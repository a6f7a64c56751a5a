// Stands in for the Caltavel application that the older loader starts; the real one is not in this project.
package com.caltavel.ui;

import java.util.Arrays;

public class ui {
	public static void main(String[] args) {
		System.out.println("com.caltavel.ui.ui started with " + Arrays.asList(args));
	}
}
