package com.velteza.smartlife.user.bean;

/** Bus event: a reply to a neighbour-wall post was sent (the comment lists reload). */
public class ReplySent {
}
