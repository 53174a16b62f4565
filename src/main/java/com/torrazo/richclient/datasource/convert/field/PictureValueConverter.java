package com.torrazo.richclient.datasource.convert.field;

//---------------------------------------------------------------------------------------------
public class PictureValueConverter extends GuiValueConverter {

}
//---------------------------------------------------------------------------------------------
