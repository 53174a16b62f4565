package com.torrazo.core;

/**
 * The application's pop-up holder service (the application keeps one in HolderService).
 */
public class PopUpService {
}
