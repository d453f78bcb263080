package fuck_you;

/*package-private*/
class Placeholder {

}
