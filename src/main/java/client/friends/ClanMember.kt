package client.friends

/** One entry of the clan chat member list; no member of it is read yet. */
class ClanMember
