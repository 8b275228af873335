package adapter

class PagerAdapterHolder
