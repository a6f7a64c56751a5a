// Stands in for the Caltavel application that the loader starts; the real one is not in this project.
package com.caltavel;

import java.util.Arrays;

public class Main {
	public static void main(String[] args) {
		System.out.println("com.caltavel.Main started with " + Arrays.asList(args));
	}
}
