package com.example.truelike.vo;

/**
 * Row of the live view's side bar; the lists of it are kept but never filled.
 */
public class LeftBarItemInfo {
}
