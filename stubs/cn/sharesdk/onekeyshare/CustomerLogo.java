// Stand-in for ShareSDK's CustomerLogo (no registry serves ShareSDK): a custom entry of the share panel;
// the panel's view for it carries it as its tag.
package cn.sharesdk.onekeyshare;

public class CustomerLogo {
    public String label;

    public CustomerLogo(String label) {
        this.label = label;
    }
}
