package cn.zenvavan.idreader;

parcelable IDCard;
