package options

class QueryOptions
