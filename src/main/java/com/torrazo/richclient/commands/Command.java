package com.torrazo.richclient.commands;

/**
 * Marker interface of commands, whose implementor is responsible to translate it to an xml tag.
 * */
public interface Command {

}
